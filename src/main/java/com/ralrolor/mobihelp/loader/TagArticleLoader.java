/*
 * Runs the tag query against ArticleStore off the main thread and turns the resulting cursor into
 * Article objects through Articles.fromCursor; StoreLoader is given the articles URI.
 */
package com.ralrolor.mobihelp.loader;

import android.content.Context;

import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.model.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the articles carrying any of the given tags.
 */
public class TagArticleLoader extends StoreLoader<List<Article>> {

	/**
	 * Kept as passed, not copied, so changes the caller later makes to this list show up in the
	 * next load.
	 */
	private final ArrayList<String> tags;

	public TagArticleLoader(Context context, ArrayList<String> tags) {
		super(context, ArticleStore.articlesUri);
		this.tags = tags;
	}

	@Override
	public List<Article> loadInBackground() {
		return Articles.fromCursor(new ArticleStore(getContext()).queryArticlesByTags(tags));
	}
}
