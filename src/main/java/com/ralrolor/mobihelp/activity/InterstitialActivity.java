package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.ArticleListLauncher;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.SolutionsRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes support opened with tags: the solution list in tag mode when the tags match articles,
 * else the full list. The tags are those ArticleListLauncher wrote to TAGS_FOR_FILTERED_SOLUTIONS.
 * On a device that has never synced solutions, it waits for the first fetch to answer.
 */
public class InterstitialActivity extends EventfulActionBarActivity {

    LoaderManager.LoaderCallbacks loaderCallbacks = new InterstitialLoaderCallbacks(this);

    private ArrayList<String> tags = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobihelp_activity_interstitial);

        tags.addAll(MobihelpUtils.jsonArrayToList(
                new AppConfig(this).getJSONArray("TAGS_FOR_FILTERED_SOLUTIONS")));
        if (tags.isEmpty()) {
            showArticles(null);
        } else if (new AppConfig(this).getSolutionLastUpdatedTime() == null) {
            MessageStore.enqueue(this, new SolutionsRequest());
        } else {
            loadTaggedArticles();
        }
    }

    @Override
    protected String[] getActions() {
        return new String[] {"com.ralrolor.mobihelp.actions.SolutionsUpdatedAction"};
    }

    // The first fetch has answered (offline included): match the tags against what it stored.
    @Override
    protected void onActionReceived(Context context, Intent intent) {
        loadTaggedArticles();
    }

    private void loadTaggedArticles() {
        Bundle args = new Bundle();
        args.putStringArrayList("tags", tags);
        getSupportLoaderManager().initLoader(0, args, loaderCallbacks);
    }

    /**
     * Opens the list in tag mode when there are articles for the tags, else the full list, and
     * finishes. The showAll setting the opening launcher stored is passed on unchanged.
     */
    @SuppressWarnings("rawtypes")
    void showArticles(List articles) {
        // A loader may deliver again before this screen is gone; it routes only once.
        if (isFinishing()) {
            return;
        }
        ArticleListLauncher launcher = new ArticleListLauncher(this)
                .setShowAll(new AppConfig(this).isConversationsDisabled());
        if (articles != null && !articles.isEmpty()) {
            launcher.setTags(tags);
        }
        launcher.launch();
        finish();
    }
}
