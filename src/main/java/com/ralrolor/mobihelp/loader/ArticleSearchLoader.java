package com.ralrolor.mobihelp.loader;

import android.content.Context;

import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.model.Article;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the articles of one folder, the articles whose title or text contains a query, or the
 * articles carrying any of the given tags. It loads once per (re)start and does not observe the
 * store: its callbacks switch the list to these results, which must follow only the user's action.
 */
public class ArticleSearchLoader extends StoreLoader<List<Article>> {

	private String folderId;
	private String query;
	private ArrayList<String> tags;

	public ArticleSearchLoader(Context context, String folderId) {
		super(context);
		this.folderId = folderId;
	}

	public ArticleSearchLoader(Context context, String query, boolean textSearch) {
		super(context);
		this.query = query;
	}

	public ArticleSearchLoader(Context context, ArrayList<String> tags) {
		super(context);
		this.tags = tags;
	}

	@Override
	public List<Article> loadInBackground() {
		ArticleStore store = new ArticleStore(getContext());
		if (folderId != null) {
			return Articles.fromCursor(store.queryArticlesByFolder(folderId));
		}
		if (query == null) {
			// queryArticlesByTags gives null for no tags, read as no articles.
			return Articles.fromCursor(store.queryArticlesByTags(tags));
		}
		List<Article> results = new ArrayList<Article>();
		String needle = query.trim().toLowerCase(Locale.getDefault());
		if (needle.length() == 0) {
			return results;
		}
		for (Article article : Articles.fromCursor(store.queryAllArticles())) {
			if (article.getTitle().toLowerCase(Locale.getDefault()).contains(needle)
					|| article.getDescription().toLowerCase(Locale.getDefault()).contains(needle)) {
				results.add(article);
			}
		}
		return results;
	}
}
