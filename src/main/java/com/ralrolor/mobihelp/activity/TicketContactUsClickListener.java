/*
 * Opens the feedback form when the ticket list's empty view is tapped, through the activity's
 * openFeedback.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

class TicketContactUsClickListener implements View.OnClickListener {
    final TicketListActivity  activity;

    TicketContactUsClickListener (TicketListActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.openFeedback();
    }
}
