package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.config.SessionManager;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SetUserIdRequest;

public class SetUserIdHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  /**
   * Leaves the request's value as a breadcrumb; the cast means only a SetUserIdRequest may
   * be routed here.
   */
  public void handle(ServiceRequest message) {
    SetUserIdRequest action = (SetUserIdRequest)message;
    SessionManager.getInstance(getContext()).leaveBreadcrumb(action.getValue());
  }
}
