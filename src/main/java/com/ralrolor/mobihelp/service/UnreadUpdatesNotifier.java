/*
 * Runnable that delivers a status and count to an UnreadUpdatesCallback; MobihelpService hands it
 * to CallbackExecutor to run.
 */
package com.ralrolor.mobihelp.service;

import com.ralrolor.mobihelp.MobihelpCallbackStatus;
import com.ralrolor.mobihelp.UnreadUpdatesCallback;

final class UnreadUpdatesNotifier implements Runnable {
	final UnreadUpdatesCallback callback;
	final MobihelpCallbackStatus status;
	final int resultCount;

	UnreadUpdatesNotifier(UnreadUpdatesCallback callback,
			MobihelpCallbackStatus status, int resultCount) {
		this.callback = callback;
		this.status = status;
		this.resultCount = resultCount;
	}

	public void run() {
		// The callback must be non-null here; notifyCallback checks this before creating the
		// notifier.
		callback.onResult(status, resultCount);
	}
}
