package com.ralrolor.mobihelp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class VisibilityAnimatorListener extends AnimatorListenerAdapter {
	final SolutionArticleActivity activity;

	VisibilityAnimatorListener(SolutionArticleActivity activity) {
		this.activity = activity;
	}

	public void onAnimationEnd(Animator animation) {
		// 8 is View.GONE, so the faded view stops taking layout space once the fade ends.
		this.activity.progressView.setVisibility(8);
	}
}
