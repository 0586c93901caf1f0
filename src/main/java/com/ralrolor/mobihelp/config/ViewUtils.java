package com.ralrolor.mobihelp.config;

import android.view.View;

/**
 * Visibility helpers; a null view is ignored.
 */
public class ViewUtils {

  public static void show(View view) {
    if (view != null) {
      view.setVisibility(View.VISIBLE);
    }
  }

  public static void hide(View view) {
    if (view != null) {
      view.setVisibility(View.GONE);
    }
  }
}
