package com.ralrolor.mobihelp.activity;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;

/**
 * Opens the conversation for the clicked row. The row layout must contain the subject view, and the
 * row cursor the updated_at column.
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
        String subjectText = subject.getText().toString();
        // The row's cursor is at this position; its updated_at is the ticket's last reply time.
        Cursor row = (Cursor) parent.getItemAtPosition(position);
        String updatedAt = row.getString(row.getColumnIndex("updated_at"));
        // The adapter row id is used as the ticket id. The third argument is the ticket's time.
        this.activity.openConversation(id, subjectText, updatedAt);
    }

}
