/*
 * Countdown that polls the conversation's ticket on each tick, but only while the network is
 * connected. When it ends, it asks the activity to schedule a poll at double its interval, until
 * the interval reaches 300000 ms.
 */
package com.ralrolor.mobihelp.activity;

import android.os.CountDownTimer;

import com.ralrolor.mobihelp.config.MobihelpUtils;

class ConversationPollTimer extends CountDownTimer {
    final ConversationActivity activity;
    final long intervalMillis;

    ConversationPollTimer(ConversationActivity activity, long millisInFuture,
                                 long countDownInterval, long intervalMillis) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.intervalMillis = intervalMillis;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (MobihelpUtils.isNetworkConnected(activity, false)) {
            MobihelpUtils.sendEventWithData(activity, activity.ticketId, 0L);
        }
    }

    @Override
    public void onFinish() {
        // Example: a timer made with 224000 requests 448000, and a timer made with 448000 requests
        // nothing further.
        if (intervalMillis < 300000L) {
            activity.schedulePoll(intervalMillis * 2L);
        }
    }
}
