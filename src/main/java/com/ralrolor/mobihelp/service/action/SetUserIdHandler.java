package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.config.SessionManager;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SetUserIdRequest;

public class SetUserIdHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  /**
   * Stores the request's value as the session user id; the cast means only a SetUserIdRequest may
   * be routed here.
   */
  public void handle(ServiceRequest message) {
    SetUserIdRequest action = (SetUserIdRequest)message;
    SessionManager.getInstance(getContext()).setUserId(action.getValue());
  }
}
