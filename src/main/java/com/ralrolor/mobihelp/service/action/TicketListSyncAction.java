/*
 * Pulls the user's tickets from the server, or one ticket when a filter id is given, and merges
 * them into the local ticket store. It notifies content observers of the ticket and note URIs that
 * changed. handle skips the fetch when no API key is stored, when the last sync is newer than the
 * request's refresh interval, or when the device is offline; after a fetch with a non-null
 * response it stamps the last-updated time. The finally block sends a list-updated broadcast on
 * every exit from the try block. initialize must run before handle, because it creates the store
 * the sync methods use.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.ApiRequest;
import com.ralrolor.mobihelp.config.ApiResponse;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.SendEventAction;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketListSyncAction extends BaseHandler {
	
	private TicketStore ticketDatabase;
	

	/**
	 * Returns true when no time is stored or when more milliseconds than the interval have passed.
	 * An interval below 1 becomes 0, so any positive elapsed time triggers a refresh; for example,
	 * with an interval of 60000 and a last update 90000 ms ago, 90000 > 60000 and the result is
	 * true.
	 */
	private boolean isRefreshNeeded(SendEventAction request) {
		Time lastUpdatedTime = getPreferences().getTime("TICKET_LAST_UPDATED_TIME");
		long defaultRefreshTime = request.getRefreshInterval() < 1 ? 0
				: request.getRefreshInterval();
		if (lastUpdatedTime == null) {
			return true;
		}
		Time now = new Time();
		now.setToNow();
		if (now.toMillis(true) - lastUpdatedTime.toMillis(true) > defaultRefreshTime) {
			return true;
		}
		return false;
	}
	
	@Override
	public void handle(ServiceRequest request) {
		SendEventAction eventRequest = (SendEventAction) request;
		final String ticketId = eventRequest.getTicketFilter();
		try {
			if(getPreferences().getApiKey().isEmpty()){
				return;
			}
			if (isRefreshNeeded(eventRequest)
					&& MobihelpUtils.isNetworkConnected(getContext(), false)) {
				StringBuilder uriBuilder = new StringBuilder();
				// With filter "42" the path becomes support/mobihelp/tickets/42, followed by the
				// fixed query and the device_uuid parameter.
				uriBuilder.append("support/mobihelp/tickets")
						.append((ticketId != null) ? "/" + ticketId : "")
						.append("?format=json&pt=android&sv=1.5.5").append("&device_uuid=")
						.append(getPreferences().getDeviceId());
				ApiRequest sReq = new ApiRequest(uriBuilder.toString());
				sReq.addUserAuth();
				ApiResponse response = ApiClient.INSTANCE.executeGet(sReq);
				// No answer at all (a transport failure): nothing to sync, and the unread count still
				// reaches a fetchUnreadUpdates caller.
				if (response == null) {
					return;
				}
				response.processStatus();
				// The suspended flag is cleared only for a valid, correctly configured response.
				if (response.isValid() && !response.isConfigInvalid()) {
					getPreferences().setAccountSuspended(false);
					if (response.isArray()) {
						JSONArray ticketArray = response.getJsonArray();
						syncTickets(ticketArray);
					} else {
						JSONObject ticket = response.getJsonObject();
						// A single-object response is matched against the ids stored right now.
						syncTicket(ticket, ticketDatabase
								.getTicketIds());
					}
				}
				// The time is stamped even when the response was invalid, so the next attempt
				// waits a full interval.
				clearLastUpdatedTime();
			}
		} finally {
			Intent intent = new Intent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction");
			getBroadcastManager().sendBroadcast(intent);
		}
		// Reached only when the try block did not return early; the two early returns still
		// broadcast but skip this event.
		logEventSimple("com.ralrolor.mobihelp.actions.TicketListUpdatedAction","Updated Sucessfully");
	}

	/**
	 * Updates the ticket if its display_id is already stored and inserts it otherwise, then saves
	 * its notes and recounts unread notes. A JSON error skips the rest of this ticket only.
	 */
	private void syncTicket(JSONObject ticket, Set<String> ticketIds) {
		try {
			JSONObject ticketDetail = (JSONObject) ticket.get("helpdesk_ticket");
			String remoteId = ticketDetail.getString("display_id");
			if (ticketIds.contains(remoteId)) {
				boolean ticketUpdated = ticketDatabase.updateTicket(ticketDetail);
				if (ticketUpdated) {
					getContext().getContentResolver().notifyChange(
							TicketStore.ticketsUri, null);
					getContext().getContentResolver().notifyChange(
							TicketStore.notesUri, null);
				}
			} else {
				ticketDatabase.insertTicket(ticketDetail);
				getContext().getContentResolver().notifyChange(
						TicketStore.ticketsUri, null);
			}
			int conversationUpdateCount = ticketDatabase.saveNotes(
					ticketDetail.getJSONArray("notes"),
					remoteId);
			MobihelpUtils.countUnreadNotes(ticketDatabase, getPreferences());
			if (conversationUpdateCount > 0) {
				getContext().getContentResolver().notifyChange(
						TicketStore.notesUri, null);
			}
		} catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
		}
	}

	private void syncTickets(JSONArray ticketArray) {
		// The id set is read once before the loop and is not refreshed as tickets are inserted.
		Set<String> ticketIds = ticketDatabase.getTicketIds();
		for (int index = 0; index < ticketArray.length(); index++) {
			try {
				JSONObject ticket = ticketArray.getJSONObject(index);
				syncTicket(ticket, ticketIds);
			} catch (JSONException e) {
                Log.e("MOBIHELP", "Exception occured", e);
			}
		}
	}
	
	@Override
	public void initialize() {
		ticketDatabase = new TicketStore(getContext());
	}
	
	private void clearLastUpdatedTime() {
		getPreferences().setTimeToNow("TICKET_LAST_UPDATED_TIME");
	}

}
