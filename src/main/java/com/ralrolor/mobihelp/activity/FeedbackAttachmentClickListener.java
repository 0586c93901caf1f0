/*
 * Handles the feedback form's two attachment controls. The add icon opens an image picker whose
 * result returns under PICK_IMAGE_REQUEST. The remove button queues a DeleteFileRequest for the
 * current attachment path and switches the form to ATTACHMENT_NONE. Clicks on other views are
 * ignored.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.e.image.ImageUtils;
import com.ralrolor.mobihelp.service.request.DeleteFileRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;

class FeedbackAttachmentClickListener implements View.OnClickListener {
    final FeedbackActivity activity;

    FeedbackAttachmentClickListener(FeedbackActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.mobihelp_feedback_add_attachment_icon) {
            activity.startActivityForResult(ImageUtils.createPickImageIntent(activity),
                    FeedbackActivity.PICK_IMAGE_REQUEST);
        } else if (viewId == R.id.mobihelp_feedback_remove_attachment_button) {
            DeleteFileRequest attachmentRemoveRequest = new DeleteFileRequest();
            attachmentRemoveRequest.setAttachmentPath(activity.attachmentPath);
            MessageStore.enqueue(activity, attachmentRemoveRequest);
            // The form state is reset at once, without waiting for the queued deletion to run.
            activity.setAttachmentState(FeedbackActivity.ATTACHMENT_NONE);
        }
    }
}
