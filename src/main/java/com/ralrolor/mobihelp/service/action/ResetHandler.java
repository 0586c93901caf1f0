/*
 * Requires a connection, then calls Authenticator.reset with this handler's context and
 * preferences. When offline, requireConnection throws before any reset.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.service.helper.Authenticator;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

public class ResetHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  @Override
  public void handle(ServiceRequest message) {
    requireConnection();
    Authenticator authenticator = new Authenticator(getContext(), getPreferences());
    authenticator.reset();
  }

}
