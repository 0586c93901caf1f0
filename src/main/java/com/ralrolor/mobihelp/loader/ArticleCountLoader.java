package com.ralrolor.mobihelp.loader;

import android.content.Context;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.MobihelpUtils;

/**
 * Loads the number of unread notes over all tickets (also stored in AppConfig), for the
 * my-conversations badge.
 */
public class ArticleCountLoader extends StoreLoader<Integer> {

	public ArticleCountLoader(Context context) {
		super(context, TicketStore.ticketsUri, TicketStore.notesUri);
	}

	@Override
	public Integer loadInBackground() {
		return MobihelpUtils.countUnreadNotes(new TicketStore(getContext()), new AppConfig(getContext()));
	}
}
