/*
 * Creates a support ticket on the server for the current user. handle authenticates first if
 * needed, and on failure it logs an event that carries the status code for three known codes.
 * Otherwise it posts the subject, description, device details, an optional attachment and a
 * generated debug data file as one POST request. handleCreateResponse deletes that debug file,
 * checks the response, stores the returned ticket locally, may schedule a delayed auto-reply, and
 * sends a result event with the ticket id, description and creation time.
 */
package com.ralrolor.mobihelp.service.action;

import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.ApiRequest;
import com.ralrolor.mobihelp.config.ApiResponse;
import com.ralrolor.mobihelp.config.HttpMethod;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.config.SessionManager;
import com.ralrolor.mobihelp.model.Conversation;
import com.ralrolor.mobihelp.service.helper.Authenticator;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.TicketRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTicketAction extends BaseHandler {

	static final String TICKET_RESPONSE_ACTION = "com.ralrolor.mobihelp.actions.TicketResponseAction";

	@Override
	public void handle(ServiceRequest request) {
		requireConnection();
		TicketRequest req = (TicketRequest) request;
		Authenticator authenticator = new Authenticator(getContext(),
				getPreferences());
		boolean authenticationFailed = !authenticator.isAuthenticated();
		// The code stays -1 when the user is already authenticated; only authenticate's result
		// replaces it.
		int statusCode = -1;
		if (authenticationFailed) {

			statusCode = authenticator
					.authenticate(req.getUsername(),req.getEmail());
			// A status of 0 from authenticate means success, and any other value stops the ticket
			// from being sent.
			authenticationFailed = statusCode != 0;
	
		}

		if (authenticationFailed) {
			// These status codes are reported along with the failure
			if (statusCode == 50
					|| statusCode == 30
					|| statusCode == 20) {
				JSONObject data = new JSONObject();
				// If put throws, the empty catch swallows it and the event below still goes out
				// with an empty data object.
				try {
					data.put("extended_status", statusCode);
				} catch (JSONException e) {
				}

				logEventWithData(TICKET_RESPONSE_ACTION, "Failed to process request", data);
			} else {
				logFailure(TICKET_RESPONSE_ACTION, "Failed to process request");
			}

			return;
		}
		ApiRequest tRequest = new ApiRequest("support/mobihelp/tickets?format=json&pt=android&sv=1.5.5");
		tRequest.addUserAuth();
		tRequest.addQueryParam("helpdesk_ticket[source]", "8");
		tRequest.addQueryParam("helpdesk_ticket[subject]", req.getSubject());
		tRequest.addQueryParam("helpdesk_ticket[external_id]", getPreferences().getDeviceId());
		tRequest.addQueryParam("helpdesk_ticket[ticket_body_attributes[description]]", req.getDescription());
		
		// The attachment is added only for a non-null, non-empty path; buildTicketResult uses the
		// same check before copying the path into the stored ticket.
		if (req.getAttachmentPath() != null && !req.getAttachmentPath().isEmpty()){
			tRequest.addFile("helpdesk_ticket[attachments][][resource]",
					new File(req.getAttachmentPath()));
		}
		// One device-data object feeds both the query fields and the debug file, so the two
		// describe the same state.
		JSONObject metaData = MobihelpUtils.getDeviceData(getContext());
		addDeviceInfo(tRequest, metaData);
		tRequest.addFile("helpdesk_ticket[mobihelp_ticket_info_attributes][debug_data][resource]",
				SessionManager.getInstance(getContext()).createDebugDataFile(metaData));
		
		ApiResponse response = ApiClient.INSTANCE.execute(tRequest, HttpMethod.POST);
		handleCreateResponse(req, response);
	}

	/**
	 * Copies seven device fields into query params. A missing key throws at that field: the fields
	 * after it are skipped, the ones before it stay added, and the request is still sent.
	 */
	private void addDeviceInfo(final ApiRequest req,
			final JSONObject metaData) {
		try {
			req.addQueryParam("helpdesk_ticket[mobihelp_ticket_info_attributes][app_name]",
					metaData.getString("app_name"));

			req.addQueryParam("helpdesk_ticket[mobihelp_ticket_info_attributes][app_version]",
					metaData.getString("app_version"));
			req.addQueryParam("helpdesk_ticket[mobihelp_ticket_info_attributes][os]",
					metaData.getString("os"));
			req.addQueryParam("helpdesk_ticket[mobihelp_ticket_info_attributes][os_version]",
					metaData.getString("os_version"));
			req.addQueryParam("helpdesk_ticket[mobihelp_ticket_info_attributes][device_make]",
					metaData.getString("device_make"));
			req.addQueryParam("helpdesk_ticket[mobihelp_ticket_info_attributes][device_model]",
					metaData.getString("device_model"));
			req.addQueryParam("helpdesk_ticket[mobihelp_ticket_info_attributes][sdk_version]",metaData.getString("mobihelp_sdk_version"));

		} catch (JSONException e) {
				 Log.e("MOBIHELP", "Exception occured", e);
			}
		}

		/**
		 * The debug file is deleted before the response is checked, so it is removed whether or
		 * not the response is usable.
		 */
		private void handleCreateResponse(TicketRequest req, ApiResponse response) {
			SessionManager.getInstance(getContext()).deleteDebugDataFile();

			if (checkResponse(response))
				return;
			
			try {
				// A non-success status, a missing body or a false "success" flag each log the same
				// failure and send no result event.
				if (!response.isSuccess() || response.getJsonObject() == null || !response.getJsonObject().getBoolean("success")) {
					logFailure(TICKET_RESPONSE_ACTION, "Ticket creation failed");
					return;
				}
				
				sendEvent(TICKET_RESPONSE_ACTION, "Sent Sucessfully", buildTicketResult(req,  response));
			} catch (JSONException e) {
                Log.e("MOBIHELP", "Exception occured", e);
			}
	}

	/**
	 * Returns true, after logging the reason, when the caller must stop; only a valid, correctly
	 * configured response reaches processStatus.
	 */
	private boolean checkResponse(ApiResponse response) {
		if (!response.isValid()) {
			logFailure(TICKET_RESPONSE_ACTION, "No Response Received from Server");
			return true;
		}
		if (response.isConfigInvalid()){
			logFailure(TICKET_RESPONSE_ACTION, "Invalid configuration");
			return true;
		}
		response.processStatus();
		return false;
	}

	@Override
	public void initialize() {
	}
	
	/**
	 * Takes ticket.helpdesk_ticket from the body, adds the attachment path as EXTRA_FILE_PATH,
	 * stores the ticket and fills the result. A JSON error stops the filling at that point, and
	 * the partly filled status object is returned.
	 */
	private JSONObject buildTicketResult(TicketRequest req, ApiResponse response) {
		JSONObject status = new JSONObject();
		try {
			JSONObject object = ((response.getJsonObject()
					.getJSONObject("ticket"))
					.getJSONObject("helpdesk_ticket"));
			if(req.getAttachmentPath()!=null && !req.getAttachmentPath().isEmpty()){
				object.put("EXTRA_FILE_PATH",req.getAttachmentPath());
			}

			final TicketStore database = new TicketStore(getContext());
			database.insertTicket(object);
			// getString throws if display_id is missing, so no reply is scheduled and the status
			// stays empty.
			scheduleAutoReply(database,object.getString("display_id"));

			status.put("ticket_id",
					object.get("display_id"));
			status.put("ticket_desc", object.get("description"));
			status.put("tickt_time",object.get("created_at"));
		} catch (JSONException e) {
	          Log.e("MOBIHELP", "Exception occured", e);
		}

		// The has-tickets flag is set even when parsing above failed.
		if (!getPreferences().hasTickets()) {
			getPreferences().setHasTickets(true);
		}

		return status;
	}

	/**
	 * With auto-reply off nothing runs; otherwise a plain new thread inserts the note about two
	 * seconds later.
	 */
	private void scheduleAutoReply(TicketStore database, String ticketId){

		if(getPreferences().isAutoReplyEnabled()){
			new Thread(new AutoReplyTask(this,ticketId,database)).start();
		}


	}

	/**
	 * Builds a local, unread, not incoming reply for the ticket id. The timestamp is the
	 * current UTC time in RFC 3339 form, including the time of day.
	 */
	final Conversation createAutoReply(String id){

		Conversation conversation = new Conversation();
		conversation.setBody(getContext().getString(R.string.mobihelp_autoreply_message));
		conversation.setTicketId(id);
		final Time now = new Time(Time.TIMEZONE_UTC);
		now.setToNow();
		conversation.setCreatedAt(now.format3339(false));
		conversation.setIncoming(false);
		conversation.setPending(false);
		conversation.setUnread(true);
		conversation.setSource("0");
		return conversation;

	}
}
