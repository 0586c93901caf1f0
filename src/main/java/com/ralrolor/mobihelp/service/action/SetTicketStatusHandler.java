/*
 * Marks every note of the requested ticket as read in the local ticket store. It then has
 * MobihelpUtils.countUnreadNotes recompute the unread count from the store and the preferences. It
 * uses only local data, so it needs no connection.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SetTicketStatusRequest;

public class SetTicketStatusHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  @Override
  public void handle(ServiceRequest message) {
    TicketStore store = new TicketStore(getContext());
    SetTicketStatusRequest request = (SetTicketStatusRequest) message;
    store.markNotesRead(request.getTicketId());
    MobihelpUtils.countUnreadNotes(store, getPreferences());
  }
}
