package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base activity that receives the local broadcasts named by getActions only while resumed.
 */
public abstract class EventfulActionBarActivity extends BaseActionBarActivity {

	private LocalBroadcastManager localBroadcastManager;
	
	protected BroadcastReceiver receiver = new ActivityEventReceiver(this);
	
	// Local broadcast actions to listen for while resumed; none by default
	protected String[] getActions() {
		return new String[] {};
	}
	
	// Called for each received broadcast; subclasses override to react
	protected void onActionReceived(Context context, Intent intent) {
		
	}
	
	// Called by ActivityEventReceiver; hands the broadcast to onActionReceived
	void onEventReceived(Context context, Intent intent) {
		onActionReceived(context, intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		for (String action : getActions()) {
			filter.addAction(action);
		}
		if (getActions().length > 0) {
			getBroadcastManager().registerReceiver(receiver, filter);
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		// This repeats the check in onResume, so getActions must stay empty or non-empty across
		// both calls, or the receiver stays registered.
		if (getActions().length > 0) {
			getBroadcastManager().unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Created once from the application context, then reused.
	 */
	private LocalBroadcastManager getBroadcastManager() {
		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		}
		return localBroadcastManager;
	}
}
