package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.config.SessionManager;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.BreadcrumbRequest;

public class SetUserIdHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  /**
   * Leaves the request's value as a breadcrumb; the cast means only a BreadcrumbRequest may
   * be routed here.
   */
  public void handle(ServiceRequest message) {
    BreadcrumbRequest action = (BreadcrumbRequest)message;
    SessionManager.getInstance(getContext()).leaveBreadcrumb(action.getValue());
  }
}
