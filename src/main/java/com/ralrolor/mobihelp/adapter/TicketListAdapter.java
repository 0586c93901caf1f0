package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;

import java.util.Map;

/**
 * Adapter to show the user's tickets, one row per ticket with its subject and unread count.
 * unreadCounts maps each ticket id to its unread count, both as strings (TicketStore.getUnreadCounts).
 */
public class TicketListAdapter extends CursorAdapter {

	private final LayoutInflater inflater;
	private Map unreadCounts;

	public TicketListAdapter(Context context, Cursor cursor, int flags, Map unreadCounts) {
		super(context, cursor, flags);
		this.inflater = LayoutInflater.from(context);
		this.unreadCounts = unreadCounts;
	}

	public void setUnreadCounts(Map unreadCounts) {
		this.unreadCounts = unreadCounts;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.mobihelp_listitem_ticket, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView subjectView = (TextView) view.findViewById(R.id.mobihelp_ticket_listitem_subject);
		TextView unreadView = (TextView) view.findViewById(R.id.mobihelp_ticket_listitem_unread_counter);
		subjectView.setText(cursor.getString(cursor.getColumnIndex("subject")));
		String ticketId = cursor.getString(cursor.getColumnIndex("_id"));
		Object unread = unreadCounts == null ? null : unreadCounts.get(ticketId);
		// Tickets with no unread notes are absent from the map, and their counter is hidden.
		if (unread != null) {
			unreadView.setText(unread.toString());
			unreadView.setVisibility(View.VISIBLE);
		} else {
			unreadView.setText("");
			unreadView.setVisibility(View.GONE);
		}
	}
}
