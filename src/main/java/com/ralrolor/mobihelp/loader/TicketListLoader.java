/*
 * Loads the visible-ticket cursor and, in the same background pass, a map of unread counts that
 * callers read afterwards through getUnreadCounts; StoreLoader is given both the tickets and the
 * notes URI.
 */
package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;

import com.ralrolor.mobihelp.cache.TicketStore;

import java.util.Map;

/**
 * Loads the visible tickets and, with them, the unread count of each ticket.
 */
public class TicketListLoader extends StoreLoader<Cursor> {

	/**
	 * Written on the loader's background thread and read from other threads, hence volatile; it
	 * stays null until the first load has run.
	 */
	private volatile Map unreadCounts;

	public TicketListLoader(Context context) {
		super(context, TicketStore.ticketsUri, TicketStore.notesUri);
	}

	@Override
	public Cursor loadInBackground() {
		TicketStore store = new TicketStore(getContext());
		unreadCounts = store.getUnreadCounts();
		Cursor cursor = store.queryVisibleTickets();
		// Runs the query here, off the main thread.
		cursor.getCount();
		return cursor;
	}

	/**
	 * Ticket id to unread count, both strings, as of the last load.
	 */
	public Map getUnreadCounts() {
		return unreadCounts;
	}
}
