/*
 * Background task that records an outgoing message as a pending local note and then queues its
 * upload. From the FileAttachment it builds a Conversation with the text, ticket id, a UTC RFC
 * 3339 creation time and any attachment path, marked incoming, pending and read. It stores the
 * note through TicketStore when the request has no note id yet, then enqueues the request in
 * MessageStore. Only the application context is kept, so the calling activity can finish while the
 * task runs.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.model.Conversation;
import com.ralrolor.mobihelp.service.request.FileAttachment;
import com.ralrolor.mobihelp.service.store.MessageStore;

public class TicketSubmitTask extends AsyncTask<FileAttachment, Integer, Integer> {
    private final Context context;

    public TicketSubmitTask(Context context) {
        this.context = context.getApplicationContext();
    }
    
    @Override
    protected Integer doInBackground(FileAttachment... params) {
    
        // Only the first request is handled; any extra arguments are ignored.
        FileAttachment uploadRequest = params[0];
    
        TicketStore ticketStore = new TicketStore(context);
        Conversation conversation = new Conversation();
    
        conversation.setBody(uploadRequest.getText());
        conversation.setTicketId(uploadRequest.getTicketId());
        Time currenttime = new Time(Time.TIMEZONE_UTC);
        currenttime.setToNow();
        // Passing false gives a full timestamp rather than a date only.
        conversation.setCreatedAt(currenttime.format3339(false));
    
        conversation.setIncoming(true);
        conversation.setPending(true);
        conversation.setUnread(false);
        conversation.setSource("2");
    
        if (uploadRequest.getAttachmentPath() != null && !uploadRequest.getAttachmentPath().isEmpty()) {
            conversation.setAttachments(uploadRequest.getAttachmentPath());
        }
    
        // getNoteId must not be null. The new note id is written back so the queued request points
        // to its local row; a request that already has one is queued without inserting a second
        // note.
        if (uploadRequest.getNoteId().trim().isEmpty()) {
            uploadRequest.setNoteId(String.valueOf(ticketStore.insertNote(conversation)));
        }
    
        MessageStore.enqueue(context, uploadRequest);
    
        // The result is always 0.
        return 0;
    }

}
