/*
 * Sends the typed reply once the activity's validation accepts it. Polling is rescheduled at 14000
 * ms, the input is cleared, and a text-only FileAttachment is submitted through TicketSubmitTask.
 * Invalid input sends nothing.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.service.request.FileAttachment;

class ConversationSendClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    ConversationSendClickListener(ConversationActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // The previous error is cleared before validation runs so an old message does not stay on
        // the field.
        activity.replyInput.setError(null);

        if (activity.isReplyValid()) {
            activity.schedulePoll(14000L);
    
            String reply = activity.replyInput.getText().toString().trim();
            activity.replyInput.setText("");
            
            FileAttachment uploadRequest = new FileAttachment();
            uploadRequest.setTicketId(activity.ticketId);
            uploadRequest.setText(reply);

            new TicketSubmitTask(activity).execute(uploadRequest);
        }
    }
}
