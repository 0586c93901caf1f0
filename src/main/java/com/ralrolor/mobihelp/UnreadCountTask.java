/*
 * Background job that waits briefly for MobihelpService to initialize, then fetches unread updates
 * using the shared Mobihelp.preferences.
 */
package com.ralrolor.mobihelp;

import android.content.Context;

import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.MobihelpService;

final class UnreadCountTask implements Runnable {

	final Context context;
	final UnreadUpdatesCallback callback;

	UnreadCountTask(Context context, UnreadUpdatesCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void run() {
		int timeOut = 5000;
		int interval = 200;
		// Polls at most 5000 / 200 = 25 times, about five seconds, stopping early once the service
		// is initialized or the network is down; the fetch runs in every case.
		for (int i = 0; i < timeOut / interval; i++) {
			if (!MobihelpService.isInitialized()
					&& MobihelpUtils.isNetworkConnected(context, false)) {
				try {
					Thread.sleep(interval);
				} catch (Exception ex) {
					// Do nothing. Keep waiting.
				}
			} else {
				break;
			}
		}
		MobihelpService.fetchUnreadUpdates(context, Mobihelp.preferences,
				callback);
	}

}
