/*
 * Opens the feedback form from a conversation and finishes the conversation screen, so pressing
 * back on the form does not return to it.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.view.View;

class ConversationFeedbackClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    ConversationFeedbackClickListener(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
