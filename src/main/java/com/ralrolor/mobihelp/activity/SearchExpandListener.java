/*
 * Switches the list activity between search and browse modes as the search action item expands or
 * collapses. Each switch sets searchActive, updates contact-us visibility, picks the article or
 * category adapter and refreshes the views. Both handlers return true, so the item is allowed to
 * expand or collapse.
 */
package com.ralrolor.mobihelp.activity;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

class SearchExpandListener
  implements MenuItemCompat.OnActionExpandListener
{
  final SolutionArticleListActivity activity;

  SearchExpandListener(SolutionArticleListActivity activity)
  {
    this.activity = activity;
  }
  
  public boolean onMenuItemActionCollapse(MenuItem item)
  {
    this.activity.searchActive = false;
    this.activity.resetQueryOnExpand = true;
    this.activity.updateContactUsVisibility();
    this.activity.showCategoryAdapter();
    this.activity.refreshViews();
    return true;
  }
  
  public boolean onMenuItemActionExpand(MenuItem item)
  {
    this.activity.searchActive = true;
    // The query is replaced with a single space, without submitting it, only while
    // resetQueryOnExpand is set, which a collapse does.
    if ((this.activity.resetQueryOnExpand) && ((MenuItemCompat.getActionView(item) instanceof SearchView)))
    {
      this.activity.searchView = ((SearchView)MenuItemCompat.getActionView(item));
      this.activity.searchView.setQuery(" ", false);
    }
    this.activity.updateContactUsVisibility();
    this.activity.showArticleAdapter();
    this.activity.refreshViews();
    return true;
  }
}
