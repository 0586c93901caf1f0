/*
 * Runs article searches for the list activity and shows their results in its article adapter. An
 * empty result while a tag filter is set drops the filter and restarts loader 111 with the
 * folder-list callbacks instead. A tag-filtered load with exactly one result closes this activity
 * and opens that article.
 */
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
    // loader. With no args or none of these keys, no tags are used.
    if (args != null)
    {
      if (args.containsKey("searchKey"))
      {
        String searchKey = args.getString("searchKey");
        return new ArticleSearchLoader(this.activity, searchKey, true);
      }
      if (args.containsKey("folderId"))
      {
        String folderId = args.getString("folderId");
        return new ArticleSearchLoader(this.activity, folderId);
      }
      if (args.containsKey("tags"))
      {
        ArrayList<String> tags = args.getStringArrayList("tags");
        return new ArticleSearchLoader(this.activity, tags);
      }
    }
    return new ArticleSearchLoader(this.activity, (ArrayList<String>) null);
  }
  
  public void onLoaderReset(Loader<List<Article>> loader)
  {
    this.activity.articles.clear();
    this.activity.articleAdapter.notifyDataSetChanged();
  }
  
  public void onSearchResultsLoaded(Loader<List<Article>> loader, List<Article> results)
  {
    if (!this.activity.searchActive) {
      this.activity.updateListState();
    }
    // An empty result without a tag filter falls through and clears the shown list to nothing.
    if ((results != null) && (results.isEmpty()))
    {
      if (this.activity.hasTagFilter)
      {
        this.activity.hasTagFilter = false;
        this.activity.supportInvalidateOptionsMenu();
        // The menu is invalidated both before and after the restart. The early return leaves the
        // current article list as it was.
        this.activity.getSupportLoaderManager().restartLoader(111, null, this.activity.articleListCallbacks);
        this.activity.supportInvalidateOptionsMenu();
        return;
      }
    }
    else
    {
      if (this.activity.hasTagFilter && results.size() == 1)
      {
        Article article = results.get(0);
        if (article != null)
        {
          // After finish and openArticle, the method still goes on to fill the adapter below. The
          // id is parsed from the article's String id, so a non-numeric id throws
          // NumberFormatException.
          this.activity.finish();
          this.activity.openArticle(Long.parseLong(article.getId()));
        }
      }
    }
    if (this.activity.hasTagFilter) {
      this.activity.showNeedHelpFooter();
    }
    // Results replace the shared articles list in place, and notifyDataSetChanged makes the
    // adapter redraw from it.
    this.activity.articles.clear();
    this.activity.articles.addAll(results);
    this.activity.articleAdapter.notifyDataSetChanged();
    this.activity.showArticleAdapter();
  }

  public void onLoadFinished(Loader<List<Article>> loader, List<Article> results)
  {
    onSearchResultsLoaded(loader, results);
  }
}
