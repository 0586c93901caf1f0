package com.ralrolor.mobihelp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class VisibilityAnimatorListener extends AnimatorListenerAdapter {
	final SolutionArticleActivity activity;

	VisibilityAnimatorListener(SolutionArticleActivity activity) {
		this.activity = activity;
	}

	public void onAnimationEnd(Animator animation) {
		// The faded view stops taking layout space once the fade ends.
		this.activity.progressView.setVisibility(View.GONE);
	}
}
