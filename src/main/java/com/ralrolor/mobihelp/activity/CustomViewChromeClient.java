/*
 * Chrome client for ScrollAwareWebView that moves full-screen content into that view's fullscreen
 * container and back, and also handles titles, progress and geolocation prompts. It reads and
 * writes the web view's customView, customViewCallback and fullscreenContainer fields. A non-null
 * customView means a full-screen view is showing. Showing one hides the title and voting bar and
 * the web view. Hiding it reverses both and moves the web view back one history entry.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralrolor.mobihelp.R;

class CustomViewChromeClient extends WebChromeClient {
    final ScrollAwareWebView webView;

    private View loadingView;

    CustomViewChromeClient(ScrollAwareWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // These steps run before the duplicate check, so they also happen when the new view is
        // rejected.
        webView.scrollListener.hideTitleAndVoting();
        webView.setVisibility(View.GONE);

        // if a view already exists then immediately terminate the new one
        if (webView.customView != null) {
            // Reports the new view as hidden at once; the view already showing stays in place.
            callback.onCustomViewHidden();
            return;
        }

        view.setBackgroundColor(Color.BLACK);
        webView.fullscreenContainer.addView(view, ScrollAwareWebView.FULL_SCREEN_PARAMS);
        webView.customView = view;
        webView.customViewCallback = callback;
        webView.fullscreenContainer.setVisibility(View.VISIBLE);

        // Records the focused VideoView, if there is one, so ScrollAwareWebView.pauseVideo can
        // pause it later.
        webView.trackVideoView(view);
    }

    @Override
    public void onHideCustomView() {

        // The guard makes repeated hide calls, such as one from ScrollAwareWebView.hideCustomView,
        // do nothing.
        if (webView.customView == null)
            return;

        // Hide the custom view.
        webView.customView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        webView.fullscreenContainer.removeView(webView.customView);
        // Clearing customView makes hasCustomView false again and re-enables the back-key history
        // handling in onKeyDown.
        webView.customView = null;
        webView.fullscreenContainer.setVisibility(View.GONE);
        webView.customViewCallback.onCustomViewHidden();

        webView.setVisibility(View.VISIBLE);
        webView.goBack();
        webView.scrollListener.showTitleAndVoting();
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated lazily once and reused for every later video load.
        if (loadingView == null) {
            loadingView = LayoutInflater.from(webView.mContext).inflate(
                    R.layout.mobihelp_video_loading, null);
        }
        return loadingView;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Only an Activity has a window title to set; any other context ignores the title.
        if (webView.mContext instanceof Activity) {
            ((Activity) webView.mContext).setTitle(title);
        }
    }

    /**
     * Scales the 0 to 100 progress to the 0 to 10000 range of Window.FEATURE_PROGRESS, e.g. 45
     * becomes 4500. Unlike the title handler, this casts mContext without checking, so it requires
     * an Activity context.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ((Activity) webView.mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                newProgress * 100);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        // Without an Activity no dialog can be shown, so the request is denied. The last argument,
        // false, means the decision is not remembered.
        if (!(webView.mContext instanceof Activity)) {
            callback.invoke(origin, false, false);
            return;
        }
        // Each way out of the dialog (OK, Cancel or dismissing it) answers the callback once.
        // Location is granted only on OK and is never retained.
        new AlertDialog.Builder(webView.mContext)
                .setMessage(origin + " would like to use your current location.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }
}
