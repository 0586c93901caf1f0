/*
 * Forwards every broadcast this receiver gets to the owning activity's onEventReceived, passing
 * the context and intent through unchanged, so the activity decides what each event means.
 */
package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ActivityEventReceiver extends BroadcastReceiver {
    final EventfulActionBarActivity activity;

    ActivityEventReceiver(EventfulActionBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.onEventReceived(context, intent);
    }

}
