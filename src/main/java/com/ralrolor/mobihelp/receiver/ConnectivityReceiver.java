/*
 * Reacts to connectivity broadcasts by queuing a ReconnectRequest through MessageStore when a
 * network is up. A static timestamp, shared by every instance, limits this to once per 500 ms;
 * without a connection it only logs.
 */
package com.ralrolor.mobihelp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.service.request.ReconnectRequest;

public class ConnectivityReceiver extends BroadcastReceiver {
	private static long lastReconnectMillis = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Uses the application context so the receiver's short-lived context is not what gets
		// handed to MessageStore.
		context = context.getApplicationContext();
		if (MobihelpUtils.isNetworkConnected(context, false)) {
			long now = System.currentTimeMillis();
			// Example: broadcasts at 1000 and 1300 ms enqueue once, since 300 is not over 500. The
			// skipped one leaves the stamp at 1000, so a broadcast at 1600 enqueues again.
			if ((now - lastReconnectMillis) > 500) {
				lastReconnectMillis = now;
				Log.d("MOBIHELP", "Reconnecting to Network Retrying messages");
				MessageStore.enqueue(context,
						new ReconnectRequest());
			}
		} else {
			Log.d("MOBIHELP", "Network state changed but no connection");
		}
	}

}
