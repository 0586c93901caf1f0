/*
 * Connects a count loader to the list activity. onCreateLoader builds an ArticleCountLoader for
 * the activity, each finished load passes its Integer result on to the activity's unread count,
 * and a reset does nothing.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.ArticleCountLoader;

class ArticleCountLoaderCallbacks implements LoaderCallbacks<Integer> {
	final SolutionArticleListActivity activity;

	ArticleCountLoaderCallbacks(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	/**
	 * The loader id and extras are ignored, so every id gets the same kind of loader.
	 */
	public Loader<Integer> onCreateLoader(int loaderId, Bundle loaderExtras) {
		return new ArticleCountLoader(this.activity);
	}

	/**
	 * Not part of LoaderCallbacks. onLoadFinished delegates here; a null count shows as none.
	 */
	public void onCountLoaded(Loader<Integer> loader, Integer data) {
		this.activity.updateUnreadCount(data == null ? 0 : data);
	}

	public void onLoaderReset(Loader<Integer> loader) {
	}

	public void onLoadFinished(Loader<Integer> loader, Integer data) {
		onCountLoaded(loader, data);
	}
}
