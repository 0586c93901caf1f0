/*
 * Controls how a solution article page loads in the web view. Links to YouTube or Vimeo stay
 * inside the web view. Other links go to an external app through ACTION_VIEW, and load in place
 * when no app can take them. When a page finishes, the activity shows its content and a scroll is
 * posted half a second later. Requests whose URL contains the mobihelp_assets marker are answered
 * from classpath resources.
 */
package com.ralrolor.mobihelp.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URLConnection;

class ArticleWebViewClient extends WebViewClient {
    final SolutionArticleActivity activity;

    ArticleWebViewClient(SolutionArticleActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        
        // Returning false lets the web view load the URL itself, so embedded players keep playing
        // inside the article.
        if (isEmbeddedVideoUrl(url)) {
            return false;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.d("MOBIHELP", "Content Not Supported" + " - " + url);
            return false;
        }
    }

    private boolean isEmbeddedVideoUrl(String url) {
        // Lowercasing makes the match case-insensitive, so "YouTube." also matches; the domain
        // fragment may appear anywhere in the URL.
        String lowerUrl = url.toLowerCase();

        if (lowerUrl.contains("youtube.") || lowerUrl.contains("vimeo.")) {
            return true;
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        super.onPageFinished(webview, url);
        this.activity.showContent();

        // The delay gives the page time to lay out before ScrollToTopRunnable scrolls it.
        activity.webView.postDelayed(new ScrollToTopRunnable(this), 500);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int fileNameIndex = 0;
            String fileName = null;
            InputStream resourceStream = null;
            // Serve bundled assets from the classpath
            if ((fileNameIndex = url.indexOf("mobihelp_assets")) > 0) {
                fileName = url.substring(fileNameIndex - 1, url.length());
                resourceStream = getClass().getResourceAsStream(fileName);
                String mimeType = URLConnection.guessContentTypeFromName(url);
                if (resourceStream != null) {
                    return new WebResourceResponse(mimeType, "utf-8", resourceStream);
                }
            }
        }

        // Null lets the web view fetch the request normally, which also covers a missing resource
        // and API levels below Honeycomb.
        return null;
    }
}
