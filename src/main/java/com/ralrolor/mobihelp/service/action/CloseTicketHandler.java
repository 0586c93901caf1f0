/*
 * Closes a ticket on the server. When the server reports success, it marks the ticket closed in
 * the local store and notifies observers of both the ticket and note URIs. The store is created in
 * initialize, which must run before handle. Whatever happens, including no network, a null id or a
 * JSON error, the finally block broadcasts TicketListUpdatedAction so listeners can refresh.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.ApiRequest;
import com.ralrolor.mobihelp.config.ApiResponse;
import com.ralrolor.mobihelp.config.HttpMethod;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.CloseTicketRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

import org.json.JSONException;

public class CloseTicketHandler extends BaseHandler {
  private TicketStore database;

  @Override
  public void initialize() {
    database = new TicketStore(getContext());
  }
  
  @Override
  public void handle(ServiceRequest message) {
    String serverId = ((CloseTicketRequest) message).getTicketId();
    try{
      // Offline or without a server id, nothing is sent and no exception is thrown, so the close
      // is simply dropped rather than stored for retry.
      if(serverId != null && MobihelpUtils.isNetworkConnected(getContext(), false)) {
        StringBuilder buffer = new StringBuilder();
        // For id 42 the path becomes
        // support/mobihelp/tickets/42/close?format=json&pt=android&sv=1.5.5.
        buffer.append("support/mobihelp/tickets").
               append("/" + serverId).
               append("/close?format=json&pt=android&sv=1.5.5");
        ApiRequest request =  new ApiRequest(buffer.toString());
        request.addUserAuth();
        ApiResponse response = ApiClient.INSTANCE.execute(request, HttpMethod.POST);
        if(response.isValid()) {
          if(!response.hasError()) {
            // getBoolean throws JSONException when success is missing or is not a boolean; that
            // exception is logged below.
            if(response.getJsonObject().getBoolean("success")) {
              database.closeTicket(serverId);
              getContext().getContentResolver().notifyChange(TicketStore.ticketsUri, null);
              getContext().getContentResolver().notifyChange(TicketStore.notesUri, null);
              Log.i("MOBIHELP", "Hurray ! Closed Ticket!!!!");
            }
            else {
              Log.i("MOBIHELP", "Failed to close Ticket :(");
            }
          }
        }
      }
    }
    catch (JSONException e){
      Log.e("MOBIHELP", "Exception occured", e);
    }
    finally {
      LocalBroadcastManager bm = getBroadcastManager();
      Intent syncIntent = new Intent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction");
      bm.sendBroadcast(syncIntent);
    }
  }
}
