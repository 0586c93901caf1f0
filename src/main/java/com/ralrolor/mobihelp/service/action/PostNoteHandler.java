/*
 * Posts a user's reply as a note on a server ticket, with an optional file, then stores the
 * server's copy in the local ticket store. handle stops through requireConnection when offline,
 * builds a user-authenticated request with the form fields, and passes the response to
 * storeNoteResponse. The store is created only when a note is actually saved, because initialize
 * does nothing.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.model.Conversation;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.ApiRequest;
import com.ralrolor.mobihelp.config.ApiResponse;
import com.ralrolor.mobihelp.config.HttpMethod;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.FileAttachment;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PostNoteHandler extends BaseHandler {
  /**
   * Assigned only inside storeNoteResponse, so it stays null until the first successful save.
   */
  TicketStore database;
  @Override
  public void initialize() {
  }

  public void handle(ServiceRequest message) {
    FileAttachment attachment = (FileAttachment)message;
    requireConnection();
    
    StringBuilder buffer = new StringBuilder();
    buffer.append("support/mobihelp/tickets").
           append("/" +attachment.getTicketId()).
           append("/notes?format=json&pt=android&sv=1.5.5");
    ApiRequest request =  new ApiRequest(buffer.toString());
    request.addUserAuth();
    // Marks the note as public and incoming. The source value is sent exactly as written.
    request.addQueryParam("helpdesk_note[private]", "false");
    request.addQueryParam("helpdesk_note[note_body_attributes][body]", attachment.getText());
    request.addQueryParam("helpdesk_note[incoming]", "true");
    request.addQueryParam("helpdesk_note[source]", "10");
    // The file is attached only for a non-empty path; whether the file exists is not checked here.
    if(attachment.getAttachmentPath() != null && !attachment.getAttachmentPath().isEmpty()) {
      File file = new File(attachment.getAttachmentPath());
      request.addFile("helpdesk_note[attachments][resource]", file);
    }
    ApiResponse response = ApiClient.INSTANCE.execute(request, HttpMethod.POST);
    storeNoteResponse(attachment, response);
  }
  
  private void storeNoteResponse(FileAttachment attachment, ApiResponse response){
    // The response must be parsed before isValid, hasError and getJsonObject can be used.
    response.parse();
    if(response.isValid()) {
      if(!response.hasError()) {
        try {
          // Any valid, error-free response clears the suspended flag, even when nothing is saved
          // afterwards.
          getPreferences().setAccountSuspended(false);
          if(response.isObject()) {
            JSONObject jsonObject = response.getJsonObject();
            // A local row is written only when the server reports success and the request carries
            // a non-blank local note id. The row keeps that local id as its id and records the
            // server's id separately as noteId.
            if(jsonObject.getBoolean("success") && !attachment.getNoteId().trim().isEmpty()) {
              JSONObject note = jsonObject.getJSONObject("item").getJSONObject("note");
              database = new TicketStore(getContext());
              Conversation conversation = new Conversation();
              conversation.setId(attachment.getNoteId());
              conversation.setNoteId(note.getString("id"));
              conversation.setBody(attachment.getText());
              conversation.setTicketId(attachment.getTicketId());
              conversation.setCreatedAt(MobihelpUtils.normalizeTimestamp(note.getString("created_at")));
              conversation.setIncoming(true);
              // Stored as delivered, already read and not awaiting retry, because the server has
              // accepted the note.
              conversation.setPending(false);
              conversation.setUnread(false);
              conversation.setSource(note.getString("source"));
              conversation.setRetry(false);
              database.insertNote(conversation);
            }
          }
        }catch (JSONException e) {
          // A malformed response is only logged: nothing is stored and no exception is rethrown,
          // so the note is not retried.
          Log.e("MOBIHELP", "Exception occured", e);
        }
      }
    }
  }
}
