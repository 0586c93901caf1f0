package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.config.SessionManager;
import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

public class AddCustomDataHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  /**
   * Passes the key, value and sensitive flag unchanged to the session; any other request type
   * fails the cast.
   */
  public void handle(ServiceRequest message) {
    AddCustomDataRequest action = (AddCustomDataRequest)message;
    SessionManager.getInstance(getContext()).addCustomData(action.getKey(),action.getValue(), action.isSensitive());
  }
}
