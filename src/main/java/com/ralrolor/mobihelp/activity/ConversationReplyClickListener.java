/*
 * Passes "2" to startReply, marks the conversation status as changed, and asks the activity to
 * refresh its state.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

class ConversationReplyClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    ConversationReplyClickListener(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startReply("2");
        activity.statusChanged = true;
        activity.updateConversationState();
    }
}
