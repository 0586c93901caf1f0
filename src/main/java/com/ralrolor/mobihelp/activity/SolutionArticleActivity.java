/*
 * Shows one solution article in a web view under its title, with upvote and downvote buttons. The
 * article id comes from the "articleId" intent extra. onCreate starts loader 0 with that id, and
 * onLoadFinished swaps in the new cursor. populateArticle then wraps the cursor's description in
 * an HTML page, loads it and sets the title. The voted flag gates both voting-bar slide
 * animations. It is restored from the saved bundle, then replaced from ArticleVoteStore in
 * onCreate and onResume, and set by a successful vote broadcast.
 */
package com.ralrolor.mobihelp.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.config.ArticleVoteStore;
import com.ralrolor.mobihelp.config.CompatUtils;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.loader.ArticleCursorLoader;
import com.ralrolor.mobihelp.service.message.ArticleVotedResult;
import com.ralrolor.mobihelp.service.store.MessageStore;

public class SolutionArticleActivity extends EventfulActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>, ArticleVotingListener {
    
    /**
     * Read from the intent in onCreate, then used as the loader argument and as the
     * ArticleVoteStore key.
     */
    String articleId;

    WebViewClient webViewClient = new ArticleWebViewClient(this);
    ScrollAwareWebView webView;
    View progressView;

    private RelativeLayout rootLayout;
    private View titleDivider;
    private Button upvoteButton;
    private Button downvoteButton;

    /**
     * The platform's short animation time, read at the end of onCreate and used for the cross-fade
     * in showContent.
     */
    private int animDuration;

    /**
     * The activity owns this cursor: onLoadFinished closes the previous one before replacing it,
     * and onLoaderReset closes it.
     */
    private Cursor cursor;
    private String articleTitle;
    private View contentView;
    /**
     * Bundle key that carries the voted flag across activity recreation.
     */
    private static String articleVotedKey = "isArticleVoted";
    View.OnClickListener voteListener = new ArticleVoteListener(this);
    /**
     * When true, slideUpVotingView and slideDownVotingView do nothing, so the voting bar is not
     * animated for an article already voted on.
     */
    private boolean voted;
    private LinearLayout votingView;
    private TextView titleView;
    /**
     * Taken from a theme attribute in setupActionBar; decides whether hiding or showing the title
     * also hides or shows the action bar.
     */
    private boolean actionBarForSolutions;

    @Override
    protected String[] getActions() {
        // Only the article-voted broadcast is delivered to onActionReceived.
        return new String[] {"com.ralrolor.mobihelp.actions.ArticleVotedAction"};
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        // The result object is fetched from MessageStore by the key carried in the
        // "MobihelpServiceResult" extra. Only a successful result sets voted, so after a failure
        // the voting bar keeps working.
        ArticleVotedResult articleVotedResult = (ArticleVotedResult) MessageStore.getObject(
                intent.getExtras().getString("MobihelpServiceResult"));
        if (articleVotedResult.isSuccess()) {
            voted = true;
            Toast.makeText(this, R.string.mobihelp_message_vote_successful, Toast.LENGTH_LONG).show();
        }
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
        
        Intent intent = getIntent();
        // Without an id there is nothing to load, so the activity shows a toast, finishes, and
        // returns before any layout is set up.
        if (!intent.hasExtra("articleId")) {
            Toast.makeText(this, R.string.mobihelp_message_failed_to_load_solution_article, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }        

        Bundle args = new Bundle();
        articleId = intent.getStringExtra("articleId");
        args.putString("articleId", articleId);
        // The args bundle is what carries the id into onCreateLoader.
        getSupportLoaderManager().initLoader(0, args, this);

        LayoutInflater inflater = LayoutInflater.from(this);
        
        // wrapLP centres the progress spinner; matchLP fills the area below the title divider for
        // the web view.
        RelativeLayout.LayoutParams wrapLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        wrapLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        RelativeLayout.LayoutParams matchLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        matchLP.addRule(RelativeLayout.BELOW, R.id.mobihelp_solution_article_title_divider);

        setContentView(R.layout.mobihelp_activity_solution_article);

        ArticleVoteStore articleVoteStore = new ArticleVoteStore(this);
        // The stored vote record replaces whatever restoreState set.
        voted = articleVoteStore.containsKey(articleId);
        
        progressView = inflater.inflate(R.layout.mobihelp_progressbar, null);
        webView = new ScrollAwareWebView(this);
        webView.setWebViewClient(webViewClient);
        webView.setScrollListener(this, 85);
        titleView = (TextView)findViewById(R.id.mobihelp_solution_article_title);
        rootLayout = (RelativeLayout)findViewById(R.id.mobihelp_solution_article_root_layout);
        votingView = (LinearLayout)findViewById(R.id.mobihelp_votingview);
        titleDivider = findViewById(R.id.mobihelp_solution_article_title_divider);
        
        // The web view's wrapping layout goes in first and the progress view second, so the
        // spinner is drawn above the article.
        rootLayout.addView(webView.getLayout(), matchLP);
        rootLayout.addView(progressView, wrapLP);

        setupActionBar();       

        MobihelpUtils.addPoweredByFooter(this);
        
        upvoteButton = (Button)findViewById(R.id.mobihelp_upvote);
        downvoteButton = (Button)findViewById(R.id.mobihelp_downvote);
        
        upvoteButton.setOnClickListener(voteListener);
        downvoteButton.setOnClickListener(voteListener);
        
        if(savedInstanceState != null) {
            // Only on recreation does the web view get its earlier state back from the bundle.
            webView.restoreState(savedInstanceState);
        }
        
        // contentView is the view that showContent fades in.
        contentView = webView;
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        
    }

    @TargetApi(VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();
        ArticleVoteStore articleVoteStore = new ArticleVoteStore(this);
        // Re-read on every resume, so the flag follows the vote store rather than only the saved
        // bundle.
        voted = articleVoteStore.containsKey(articleId);
        // WebView.onResume and onPause exist from Honeycomb on; on Gingerbread, onPause falls back
        // to the web view's pauseVideo.
        if (CompatUtils.isHoneycombOrLater()) {
            webView.onResume();
        }
    }
    
    @TargetApi(VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        super.onPause();
        if (CompatUtils.isHoneycombOrLater()) {
            webView.onPause();
        } else if (CompatUtils.isGingerbread()) {
            webView.pauseVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any page load still running once the activity is no longer visible.
        webView.stopLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes a custom view shown by the web view and consumes the key;
            // otherwise the default handling runs.
            if (webView.hasCustomView()) {
                webView.hideCustomView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }    

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loader id is ignored; the article id always comes from the args built in onCreate.
        return new ArticleCursorLoader(this, args.getString("articleId"));
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = cursor;
        populateArticle();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        cursor.close();
        cursor = null;
        
    }

    void populateArticle() {
        // The guard covers a cursor that was reset or closed, for example after onLoaderReset.
        if (cursor == null || cursor.isClosed())
            return;

        // Only the first row is used; an empty cursor leaves the web view and title untouched.
        if (cursor.moveToFirst()) {
            String description = cursor.getString(cursor
                    .getColumnIndex("description"));

            StringBuilder data = new StringBuilder();
            // Protocol-relative sources and values get an explicit https scheme.
            description = description.replaceAll("src=\"//", "src=\"https://");
            description = description.replaceAll("value=\"//", "value=\"https://");

            // The description is wrapped in a full page that links normalize.css from raw
            // resources and loads a script from the assets path. The body's onload calls
            // correctIframe().
            data.append(
                    "<!DOCTYPE html>  <html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_res/raw/normalize.css\"/>")
                    .append("<script src='file:///mobihelp_assets/mobihelp_hacks.js'></script></head><body ")
                    .append("onload='correctIframe()'>").append(description)
                    .append("</body></html>");

            articleTitle = cursor.getString(cursor
                    .getColumnIndex("title"));
            // Passes a null base URL and a null history URL, with the page given as UTF-8 HTML.
            webView.loadDataWithBaseURL(null, data.toString(), "text/html",
                    "utf-8", null);
            titleView.setText(articleTitle);
            
        }
    }
    
    @TargetApi(VERSION_CODES.HONEYCOMB_MR1)
    final void showContent() {
        // setAlpha and View.animate need API 12. Older versions swap visibility at once with no
        // fade.
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB_MR1) {
            contentView.setAlpha(0f);
            contentView.setVisibility(View.VISIBLE);
            // Animate the show view to 100% opacity, and clear any animation
            // listener set on the view. Animate the hide view to 0% opacity.
             contentView.animate()
               .alpha(1f)
               .setDuration(animDuration)
               .setListener(null);
            // The progress view fades out while the article fades in; the listener receives this
            // activity.
            progressView.animate()
             .alpha(0f)
             .setDuration(animDuration)
             .setListener(new VisibilityAnimatorListener(this));
        } else {
            contentView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showVotingView() {
        slideUpVotingView();
    }

    @Override
    public void hideVotingView() {
        slideDownVotingView();
    }
    
    /**
     * Hides the voting bar whatever the voted flag is. showTitleAndVoting does not re-show it;
     * only the slide methods do.
     */
    public void hideTitleAndVoting() {
        if (actionBarForSolutions) {
          hideActionBar();  
        }
        titleView.setVisibility(View.GONE);
        titleDivider.setVisibility(View.GONE);
        votingView.setVisibility(View.GONE);
    }
    
    public void showTitleAndVoting() {
        if (actionBarForSolutions) {
            showActionBar();
        }
        titleView.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.VISIBLE);
        // Posts ScrollNudgeRunnable after the title reappears; see nudgeScroll.
        nudgeScroll();
    }
    
    private void slideUpVotingView() {
        if (!voted) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            // Brought to the front because the web view layout was added to the root later, and
            // given the window background colour so the article does not show through.
            votingView.bringToFront();
            setVotingViewBackground();
            votingView.startAnimation(anim);
            votingView.setVisibility(View.VISIBLE);
        }
    }
    
    final void slideDownVotingView() {
        if (!voted) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            votingView.startAnimation(anim);
            votingView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void setupActionBar() {
        // Must run before hideTitleAndVoting or showTitleAndVoting rely on actionBarForSolutions.
        actionBarForSolutions = shouldDisplayActionBar();
        if (actionBarForSolutions) {
            MobihelpUtils.setupActionBar(this, R.string.mobihelp_activity_title_solution_article);
        } else {
            hideActionBar();
        }        
    }
    
    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void showActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    private boolean shouldDisplayActionBar() {
        TypedArray ta = null;
        try {
            int[] attrs = new int[] {
                    R.attr.mh_display_actionbar_for_solutions
            };
            ta = getTheme().obtainStyledAttributes(attrs);
            // A missing attribute counts as false, so the action bar is hidden.
            if (ta == null || ta.getIndexCount() == 0) {
                return false;
            }
            boolean value = ta.getBoolean(0, false);
            if (!value) {
                return false;
            }
            return true;
        } catch (Exception e){
            Log.e("MOBIHELP", "Exception", e);
            return false;
        } finally {
            // Released on every path, including the early returns and a failure.
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    private void setVotingViewBackground() {
        TypedArray ta = null;
        try {
            int[] attrs = new int[] {
                    android.R.attr.windowBackground
            };
            ta = getTheme().obtainStyledAttributes(attrs);
            if (ta == null || ta.getIndexCount() == 0) {
                return;
            }
            // -1 is the "not a colour" default. An opaque white background also equals -1 and
            // takes the grey branch. A background that cannot be read as a colour throws, is
            // logged, and leaves the bar unchanged.
            int background = ta.getColor(0, -1);
            if (background != -1) {
                votingView.setBackgroundColor(background);
            } else {
                background = getResources().getColor(R.color.mobihelp_background_grey);
                votingView.setBackgroundColor(background);
            }
        } catch (Exception e) {
            Log.e("MOBIHELP", "Exception", e);
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
    }
    
    

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores voted so restoreState can read it back under the same key.
        bundle.putBoolean(articleVotedKey, voted);
        super.onSaveInstanceState(bundle);
      }
    
    private void restoreState(Bundle bundle) {
        // A null bundle means a fresh start, so voted starts false until the vote store is
        // checked.
        if (bundle != null) {
            voted = bundle.getBoolean(articleVotedKey);
        } else {
            voted = false;
        }
    }
    
    private void nudgeScroll() {
        // Runs ScrollNudgeRunnable on the web view's thread 500 ms later.
        webView.postDelayed(new ScrollNudgeRunnable(this), 500);
    }    
}
