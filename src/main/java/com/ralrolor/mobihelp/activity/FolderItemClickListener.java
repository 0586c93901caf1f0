/*
 * Opens a folder when a row is tapped, passing the adapter's row id rather than the position to
 * the activity's openFolder.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;

class FolderItemClickListener
  implements AdapterView.OnItemClickListener
{
  final SolutionArticleListActivity activity;

  FolderItemClickListener(SolutionArticleListActivity activity)
  {
    this.activity = activity;
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    this.activity.openFolder(id);
  }
}
