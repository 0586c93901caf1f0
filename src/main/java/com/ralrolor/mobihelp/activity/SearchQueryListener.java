/*
 * Runs an article search when a query is submitted and on every text change. Only a change updates
 * searchQuery, which SolutionArticleClickListener uses to prefill feedback. Both handlers return
 * true to mark the event handled.
 */
package com.ralrolor.mobihelp.activity;

import android.support.v7.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener {
    final SolutionArticleListActivity activity;

    SearchQueryListener(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.searchArticles(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        activity.searchQuery = newText;
        activity.searchArticles(activity.searchQuery);
        return true;
    }
}
