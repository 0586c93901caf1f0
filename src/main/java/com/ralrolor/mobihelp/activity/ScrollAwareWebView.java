/*
 * WebView that wraps itself in an inflated screen layout for full-screen video and tells an
 * ArticleVotingListener when the user scrolls near the bottom of the page. init places this view
 * in the main content frame and exposes a fullscreen container that CustomViewChromeClient fills.
 * The frame to put on screen is the one getLayout returns. Each scroll compares the distance to
 * the bottom with a density-scaled threshold, and the voting view is toggled only when that
 * threshold is crossed.
 */
package com.ralrolor.mobihelp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.config.CompatUtils;

public class ScrollAwareWebView extends WebView {

    /**
     * Null until setScrollListener runs, and while null, scroll tracking is skipped.
     * CustomViewChromeClient calls it without a null check, so it must be set before any
     * full-screen view is shown.
     */
    public ArticleVotingListener scrollListener = null;
    /**
     * Multiplied by density and 0.4 to get the pixel threshold.
     */
    private int scrollThreshold = 0;

    public void setScrollListener(ArticleVotingListener scrollListener, int threshold) {
        this.scrollListener = scrollListener;
        this.scrollThreshold = threshold;
    }

    /**
     * True while the voting view is shown for being near the bottom, so show and hide each fire
     * once per crossing.
     */
    private boolean nearBottom = false;
    /**
     * These are scratch values recomputed on every scroll and read only in onScrollChanged.
     */
    private int contentHeightPx;
    private int measuredHeight;
    private int distanceToBottom;
    private int thresholdPx;
    /**
     * Set once in init and never left at 0, because a zero density would make the content height
     * and threshold both 0.
     */
    private float density;

    @Override
    protected void onScrollChanged(final int newX, final int newY, final int oldX, final int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);
        if (scrollListener == null) {
            return;
        }

        // Content height in device pixels.
        contentHeightPx = (int) (getContentHeight() * density);
        measuredHeight = getMeasuredHeight();

        // Calculate distance between bottom of current viewport and bottom of
        // page.
        distanceToBottom = contentHeightPx - newY - measuredHeight;
        // Example: density 2 and threshold 100 give 2*100*0.4 = 80 px. A content height of 1000
        // becomes 2000 px; with a viewport of 800 and scrollY 1150, the distance is 2000-1150-800
        // = 50, which is at most 80, so the voting view is shown.
        thresholdPx = (int) (scrollThreshold * density * 0.4);

        // near bottom!
        if (distanceToBottom <= thresholdPx && nearBottom != true) {
            this.scrollListener.showVotingView();
            nearBottom = true;
        }

        // far from bottom!
        if (nearBottom && distanceToBottom > thresholdPx) {
            this.scrollListener.hideVotingView();
            nearBottom = false;
        }
    }

    static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private CustomViewChromeClient chromeClient;

    /**
     * These fields stay package-visible because CustomViewChromeClient reads and replaces them
     * directly.
     */
    FrameLayout fullscreenContainer;
    Context mContext;
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Set only by trackVideoView and never cleared here, so it keeps the last recorded video.
     */
    private VideoView videoView;
    private FrameLayout rootLayout;
    private FrameLayout screenLayout;
    private FrameLayout mainContent;

    /**
     * mContext must be set first because the layout inflation and the chrome client both read it.
     */
    private void init(Context context) {
        mContext = context;

        rootLayout = new FrameLayout(mContext);
        screenLayout = (FrameLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.mobihelp_custom_webview_screen, null);

        mainContent = (FrameLayout) screenLayout.findViewById(R.id.main_content);
        fullscreenContainer = (FrameLayout) screenLayout
                .findViewById(R.id.fullscreen_custom_content);

        rootLayout.addView(screenLayout, FULL_SCREEN_PARAMS);

        WebSettings settings = getSettings();
        settings.setAppCacheEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSaveFormData(true);

        chromeClient = new CustomViewChromeClient(this);
        setWebChromeClient(chromeClient);
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to a
        // browser, unless another client replaces it.
        setWebViewClient(new WebViewClient());

        // A view can have only one parent, so this view must not be added to any other container.
        mainContent.addView(this, FULL_SCREEN_PARAMS);

        if (getResources().getDisplayMetrics().density == 0) {
            density = 1.0f;
        } else {
            density = getResources().getDisplayMetrics().density;
        }
    }

    public ScrollAwareWebView(Context context) {
        super(context);
        init(context);
    }

    public FrameLayout getLayout() {
        return rootLayout;
    }

    public boolean hasCustomView() {
        return customView != null;
    }

    /**
     * Delegates so that restoring the normal view happens in one place, the chrome client's
     * onHideCustomView.
     */
    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // if the user presses the back key, go back to the previous WebView
        // page
        if (keyCode == KeyEvent.KEYCODE_BACK && customView == null && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
    final void trackVideoView(View view) {
        if (CompatUtils.isGingerbread() && view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            if (frameLayout.getFocusedChild() instanceof VideoView) {
                videoView = (VideoView) frameLayout.getFocusedChild();
            }
        }
    }
    
    
    public void pauseVideo() {
        // Does nothing when no video has been recorded.
        if (videoView != null){
            videoView.pause();
        }
    }

}
