package com.ralrolor.mobihelp.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Opens the solutions list (or the given screen). The tags and whether conversations are hidden
 * travel through AppConfig, so the list screen reads them wherever it is started from.
 */
public class ArticleListLauncher {

  private final Context context;
  private ArrayList tags;
  private boolean showAll;
  private Class activityClass = SolutionArticleListActivity.class;

  public ArticleListLauncher(Context context) {
    this.context = context;
  }

  /**
   * Null or empty means no tag filter.
   */
  public ArticleListLauncher setTags(ArrayList tags) {
    this.tags = tags;
    return this;
  }

  /**
   * True shows solutions only; false offers the conversations too.
   */
  public ArticleListLauncher setShowAll(boolean showAll) {
    this.showAll = showAll;
    return this;
  }

  public ArticleListLauncher setActivityClass(Class activityClass) {
    this.activityClass = activityClass;
    return this;
  }

  @SuppressWarnings("unchecked")
  public void launch() {
    AppConfig config = new AppConfig(context);
    config.setConversationsDisabled(showAll);
    // Written every time, so a launch without tags leaves the tag filter.
    config.setJsonArray("TAGS_FOR_FILTERED_SOLUTIONS",
        tags != null ? new JSONArray(tags) : new JSONArray());
    Intent intent = new Intent(context, activityClass);
    if (!(context instanceof Activity)) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
}
