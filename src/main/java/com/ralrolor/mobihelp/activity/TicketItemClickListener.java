package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;

/**
 * Opens the conversation for the clicked row. The row layout must contain both the subject and the
 * unread counter views.
 */
class TicketItemClickListener implements AdapterView.OnItemClickListener {
    final TicketListActivity  activity;

    TicketItemClickListener(TicketListActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        TextView subject = (TextView) view
                .findViewById(R.id.mobihelp_ticket_listitem_subject);
        TextView updateCount = (TextView) view
                .findViewById(R.id.mobihelp_ticket_listitem_unread_counter);
        String subjectText = subject.getText().toString();
        String unReadCount = updateCount.getText().toString();
        // The adapter row id is used as the ticket id. The third argument is the unread counter's
        // text.
        this.activity.openConversation(id, subjectText, unReadCount);
    }

}
