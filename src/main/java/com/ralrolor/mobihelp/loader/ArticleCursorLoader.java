package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;

import com.ralrolor.mobihelp.cache.ArticleStore;

/**
 * Loads one article's row (_id, folder_id, title, description).
 */
public class ArticleCursorLoader extends StoreLoader<Cursor> {

	private final String articleId;

	public ArticleCursorLoader(Context context, String articleId) {
		super(context, ArticleStore.articlesUri);
		this.articleId = articleId;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = new ArticleStore(getContext()).queryArticleById(articleId);
		// Runs the query here, off the main thread.
		cursor.getCount();
		return cursor;
	}
}
