/*
 * Feeds folder lists from an ArticleListLoader into the list activity's shared folders list, then
 * rebuilds the category adapter's headers from that list. Each load also shows the contact-us
 * footer. Outside a search, a load also calls updateListState first and then switches to the
 * category adapter; during a search it skips both, so the search results stay on screen.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.ArticleListLoader;
import com.ralrolor.mobihelp.model.Folder;

import java.util.List;

class ArticleListLoaderCallbacks
  implements LoaderCallbacks<List<Folder>>
{
  final SolutionArticleListActivity activity;

  ArticleListLoaderCallbacks(SolutionArticleListActivity activity)
  {
    this.activity = activity;
  }
  
  public void onFoldersLoaded(Loader<List<Folder>> loader, List<Folder> folders)
  {
    if (!this.activity.searchActive) {
      this.activity.updateListState();
    }
    // The list is cleared before refilling, so items from an earlier load never remain.
    this.activity.folders.clear();
    this.activity.folders.addAll(folders);
    this.activity.categoryAdapter.setHeaders(SolutionArticleListActivity.buildCategoryHeaders(this.activity.folders));
    this.activity.showContactUsFooter();
    if (!this.activity.searchActive) {
      this.activity.showCategoryAdapter();
    }
  }
  
  public Loader<List<Folder>> onCreateLoader(int id, Bundle args)
  {
    return new ArticleListLoader(this.activity);
  }
  
  /**
   * On reset the folders are emptied and the headers are rebuilt from the empty list, so the
   * adapter stops showing data from the dropped loader.
   */
  public void onLoaderReset(Loader<List<Folder>> loader)
  {
    this.activity.folders.clear();
    this.activity.categoryAdapter.setHeaders(SolutionArticleListActivity.buildCategoryHeaders(this.activity.folders));
  }

  public void onLoadFinished(Loader<List<Folder>> loader, List<Folder> folders)
  {
    onFoldersLoaded(loader, folders);
  }
}
