/*
 * Keeps a resource text and an ordered map of keys to numbers. format replaces each {key} in the
 * text with its number, key by key in the order the keys were first put.
 */
package com.ralrolor.mobihelp.config;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills {key} placeholders of a string resource, e.g. "{mins} minutes ago" with mins = 5.
 */
public class StringFormatter {

  private final CharSequence template;
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  private StringFormatter(CharSequence template) {
    this.template = template;
  }

  public static StringFormatter create(Context context, int stringRes) {
    return new StringFormatter(context.getText(stringRes));
  }

  /**
   * The quantity only picks the plural form and is not filled in. To show it, put it too, e.g.
   * createPlural with 5 followed by put("mins", 5).
   */
  public static StringFormatter createPlural(Context context, int pluralsRes, int quantity) {
    return new StringFormatter(context.getResources().getQuantityText(pluralsRes, quantity));
  }

  public StringFormatter put(String key, long value) {
    // Putting a key again replaces its value but keeps its first position.
    values.put(key, Long.toString(value));
    return this;
  }

  public CharSequence format() {
    // toString drops any styling of the resource. A placeholder with no value stays in the text as
    // written.
    String result = template.toString();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      result = result.replace("{" + entry.getKey() + "}", entry.getValue());
    }
    return result;
  }
}
