/*
 * Scrolls the article activity's web view down by one pixel each time it runs.
 */
package com.ralrolor.mobihelp.activity;

class ScrollNudgeRunnable implements Runnable {
	final SolutionArticleActivity activity;

	ScrollNudgeRunnable(SolutionArticleActivity activity) {
		this.activity = activity;
	}

	public void run() {
		this.activity.webView.scrollBy(0, 1);
	}
}
