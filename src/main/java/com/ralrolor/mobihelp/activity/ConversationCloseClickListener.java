/*
 * Closes the current ticket by queueing a CloseTicketRequest for the activity's ticket id in
 * MessageStore, then finishes the conversation screen without waiting for the request to run.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.service.request.CloseTicketRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;

class ConversationCloseClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    ConversationCloseClickListener(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CloseTicketRequest closeTicketRequest = new CloseTicketRequest();
        closeTicketRequest.setTicketId(activity.ticketId);
        MessageStore.enqueue(activity, closeTicketRequest);
        activity.finish();
    }
}
