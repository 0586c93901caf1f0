/*
 * Click handler shared by review-request rows in ConversationAdapter; it reads the adapter's
 * context when clicked and starts the rating flow, doing nothing if that context is null.
 */
package com.ralrolor.mobihelp.adapter;

import android.view.View;
import android.view.View.OnClickListener;

import com.ralrolor.mobihelp.config.MobihelpUtils;

class ReviewRequestClickListener implements OnClickListener {
	final ConversationAdapter adapter;

	ReviewRequestClickListener(ConversationAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		if (adapter.context == null) {
			return;
		}
		MobihelpUtils.rateApp(adapter.context);
	}
}
