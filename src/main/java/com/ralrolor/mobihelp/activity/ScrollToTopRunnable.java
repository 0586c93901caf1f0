/*
 * Scrolls the article web view to y = 1; ArticleWebViewClient.onPageFinished posts this with a 500
 * ms delay.
 */
package com.ralrolor.mobihelp.activity;

class ScrollToTopRunnable implements Runnable {
    final ArticleWebViewClient client;

    ScrollToTopRunnable(ArticleWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        this.client.activity.webView.scrollTo(0, 1);
    }
}
