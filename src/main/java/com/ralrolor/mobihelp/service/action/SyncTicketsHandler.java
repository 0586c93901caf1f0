/*
 * Requires a connection, then has TicketSyncer, built from the preferences, sync tickets. When
 * offline, the exception from requireConnection stops it before any sync.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.service.helper.TicketSyncer;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

public class SyncTicketsHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  @Override
  public void handle(ServiceRequest message) {
    requireConnection();
    TicketSyncer syncer = new TicketSyncer(getPreferences());
    syncer.syncTickets();
  }

}
