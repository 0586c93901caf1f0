/*
 * Opens an article when a list row is tapped, passing the adapter's row id, not its position, to
 * the activity's openArticle.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;

class ArticleItemClickListener
  implements AdapterView.OnItemClickListener
{
  final SolutionArticleListActivity activity;

  ArticleItemClickListener(SolutionArticleListActivity activity)
  {
    this.activity = activity;
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    this.activity.openArticle(id);
  }
}
