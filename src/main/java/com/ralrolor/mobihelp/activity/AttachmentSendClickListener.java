/*
 * Sends a picked attachment with an optional message to an existing ticket, then closes the
 * attachment screen. A blank message falls back to a default string resource, and the request goes
 * to TicketSubmitTask, which stores and queues it in the background.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.e.image.ImageUtils;
import com.ralrolor.mobihelp.service.request.FileAttachment;

class AttachmentSendClickListener implements View.OnClickListener {
    final AttachmentHandlerActivity activity;

    AttachmentSendClickListener(AttachmentHandlerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        if (v.getId() == R.id.mobihelp_conversation_send_image_view) {
            MobihelpUtils.hideKeyboard(activity, this.activity.messageInput.getWindowToken());

            this.activity.messageInput.setError(null);

            String attachmentMessage = this.activity.messageInput.getText().toString().trim();
    
            if (attachmentMessage.isEmpty()) {
                attachmentMessage = this.activity.getString(R.string.mobihelp_attachment_default_message);
            }
    
            this.activity.messageInput.setText("");

            FileAttachment uploadRequest = new FileAttachment();
            uploadRequest.setTicketId(this.activity.ticketId);
            uploadRequest.setText(attachmentMessage);
            ImageUtils.attachFile(activity, uploadRequest, this.activity.attachmentPath);

            new TicketSubmitTask(activity).execute(uploadRequest);
            
            // Finishing straight after execute is allowed because TicketSubmitTask keeps only the
            // application context, not this activity.
            this.activity.finish();
        }
    }
}
