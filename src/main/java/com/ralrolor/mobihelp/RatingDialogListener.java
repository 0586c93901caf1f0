/*
 * Handles the three rating-dialog buttons: positive starts the rating flow, neutral opens the
 * feedback screen with the application context, and negative stores do-not-disturb so init() stops
 * prompting.
 */
package com.ralrolor.mobihelp;

import android.content.Context;
import android.content.DialogInterface;

import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.MobihelpUtils;

final class RatingDialogListener implements DialogInterface.OnClickListener {
	final Context context;

	RatingDialogListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Rate us
			MobihelpUtils.rateApp(context.getApplicationContext());
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			// Feedback
			Mobihelp.showFeedback(context.getApplicationContext());
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// Not now
			new AppConfig(context).enableDoNotDisturb();
		}
	}
}
