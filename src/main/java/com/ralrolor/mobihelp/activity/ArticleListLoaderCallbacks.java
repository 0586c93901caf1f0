package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.ArticleListLoader;
import com.ralrolor.mobihelp.model.Article;

import java.util.List;

class ArticleListLoaderCallbacks
  implements LoaderCallbacks<List<Article>>
{
  final SolutionArticleListActivity activity;

  ArticleListLoaderCallbacks(SolutionArticleListActivity activity)
  {
    this.activity = activity;
  }
  
  public void onArticlesLoaded(Loader<List<Article>> loader, List<Article> articles)
  {
    // Only a non-null empty list sets emptyResult; null counts as not empty.
    if ((articles != null) && (articles.isEmpty())) {
      this.activity.emptyResult = true;
    } else {
      this.activity.emptyResult = false;
    }
    // While search is expanded, the load-complete hook is skipped, but the list below is still
    // refreshed.
    if (!this.activity.searchExpanded) {
      this.activity.onLoadComplete();
    }
    // Both lists are cleared before refilling, so items from an earlier load never remain.
    this.activity.articles.clear();
    this.activity.listItems.clear();
    this.activity.articles.addAll(articles);
    this.activity.listItems.addAll(SolutionArticleListActivity.buildListItems(articles));
    this.activity.listAdapter.setItems(this.activity.listItems);
    this.activity.showArticleList();
  }
  
  public Loader<List<Article>> onCreateLoader(int id, Bundle args)
  {
    return new ArticleListLoader(this.activity);
  }
  
  public void onLoaderReset(Loader<List<Article>> loader)
  {
    // Clears the data so the adapter holds no items from the reset loader.
    this.activity.articles.clear();
    this.activity.listItems.clear();
    this.activity.listAdapter.setItems(this.activity.listItems);
  }

  public void onLoadFinished(Loader<List<Article>> loader, List<Article> articles)
  {
    onArticlesLoaded(loader, articles);
  }
}
