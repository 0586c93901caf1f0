package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.ArticleSearchLoader;
import com.ralrolor.mobihelp.model.Article;

import java.util.ArrayList;
import java.util.List;

class ArticleSearchLoaderCallbacks
  implements LoaderCallbacks<List<Article>>
{
  final SolutionArticleListActivity activity;

  ArticleSearchLoaderCallbacks(SolutionArticleListActivity activity)
  {
    this.activity = activity;
  }
  
  public Loader<List<Article>> onCreateLoader(int id, Bundle args)
  {
    // Keys are checked in the order searchKey, folderId, tags, and the first one present picks the
    // loader. With no args or none of these keys, only the filter is used.
    if (args != null)
    {
      if (args.containsKey("searchKey"))
      {
        String searchKey = args.getString("searchKey");
        return new ArticleSearchLoader(this.activity, searchKey, true, this.activity.filter);
      }
      if (args.containsKey("folderId"))
      {
        String folderId = args.getString("folderId");
        return new ArticleSearchLoader(this.activity, folderId);
      }
      if (args.containsKey("tags"))
      {
        // The tag filter is applied on the activity before the loader reads activity.filter.
        this.activity.applyTagFilter();
        ArrayList<String> tags = args.getStringArrayList("tags");
        return new ArticleSearchLoader(this.activity, this.activity.filter, tags);
      }
    }
    return new ArticleSearchLoader(this.activity, this.activity.filter);
  }
  
  public void onLoaderReset(Loader<List<Article>> loader)
  {
    this.activity.searchResults.clear();
    this.activity.searchAdapter.notifyDataSetChanged();
  }
  
  public void onSearchResultsLoaded(Loader<List<Article>> loader, List<Article> results)
  {
    if (!this.activity.searchExpanded) {
      this.activity.onLoadComplete();
    }
    if ((results != null) && (results.isEmpty()))
    {
      // An empty filtered result falls back to the full list. The flag is cleared, loader 111 is
      // restarted with the list callbacks, and nothing below runs.
      if (this.activity.openSingleResult)
      {
        this.activity.openSingleResult = false;
        this.activity.supportInvalidateOptionsMenu();
        this.activity.getSupportLoaderManager().restartLoader(111, null, this.activity.articleCallbacks);
        this.activity.supportInvalidateOptionsMenu();
        return;
      }
      this.activity.emptyResult = true;
    }
    else
    {
      // A single filtered hit closes this screen and opens that article directly. Its id must
      // parse as a long.
      if (this.activity.openSingleResult && results.size() == 1)
      {
        Article article = (Article)results.get(0);
        if (article != null)
        {
          this.activity.finish();
          this.activity.openArticle(Long.parseLong(article.getId()));
        }
      }
      this.activity.emptyResult = false;
    }
    if (this.activity.openSingleResult) {
      this.activity.onFilteredResultsLoaded();
    }
    // Results replace the earlier ones rather than adding to them.
    this.activity.searchResults.clear();
    this.activity.searchResults.addAll(results);
    this.activity.showSearchResults();
  }

  public void onLoadFinished(Loader<List<Article>> loader, List<Article> results)
  {
    onSearchResultsLoaded(loader, results);
  }
}
