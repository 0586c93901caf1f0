/*
 * Queries the server's ticket list for this device with the user's credentials and records in
 * AppConfig only whether that list is non-empty.
 */
package com.ralrolor.mobihelp.service.helper;

import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.ApiRequest;
import com.ralrolor.mobihelp.config.ApiResponse;
import com.ralrolor.mobihelp.config.AppConfig;

/**
 * Asks the server whether this device has tickets, so "My conversations" is offered even when
 * they were created before the preferences were cleared.
 */
public class TicketSyncer {

  private final AppConfig config;

  public TicketSyncer(AppConfig config) {
    this.config = config;
  }

  /**
   * Tickets belong to a registered user; without an API key there are none to ask for.
   */
  public void syncTickets() {
    if (config.getApiKey().isEmpty()) {
      return;
    }
    ApiRequest request = new ApiRequest("support/mobihelp/tickets?format=json&pt=android&sv=1.5.5&device_uuid="
        + config.getDeviceId());
    request.addUserAuth();
    ApiResponse response = ApiClient.INSTANCE.executeGet(request);
    // With no response, the stored hasTickets flag is left as it was.
    if (response == null) {
      return;
    }
    response.processStatus();
    // Only an array answer updates the flag: an empty array sets false and one with 3 tickets sets
    // true, while any other body changes nothing.
    if (response.isArray()) {
      config.setHasTickets(response.getJsonArray().length() > 0);
    }
  }
}
