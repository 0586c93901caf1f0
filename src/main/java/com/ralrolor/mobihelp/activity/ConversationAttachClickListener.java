/*
 * Opens an image picker from the conversation screen; the picked image comes back to the activity
 * under PICK_IMAGE_REQUEST.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.e.image.ImageUtils;

class ConversationAttachClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    ConversationAttachClickListener(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivityForResult(ImageUtils.createPickImageIntent(activity),
                ConversationActivity.PICK_IMAGE_REQUEST);
    }
}
