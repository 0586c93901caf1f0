/*
 * Loader callbacks that load articles for a list of tags and hand them to the interstitial
 * activity to show. Tags come from the loader arguments under "tags". No loader is built when the
 * arguments are null or lack that key. Raw types are used, so the loaded Object is cast to List
 * before showArticles receives it.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.TagArticleLoader;

import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
class InterstitialLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    final InterstitialActivity activity;

    InterstitialLoaderCallbacks(InterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (args != null && args.containsKey("tags")) {
            return new TagArticleLoader(this.activity, args.getStringArrayList("tags"));
        } else {
            return null;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        this.onTagsLoaded(loader, (List) data);
    }


    public void onTagsLoaded(Loader loader, List data) {
        this.activity.showArticles(data);
    }

}
