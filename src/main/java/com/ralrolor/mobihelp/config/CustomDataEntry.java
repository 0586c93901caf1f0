/*
 * Holds a key, a value and a sensitivity flag, serialized as the three-element JSON array [key,
 * value, sensitive].
 */
package com.ralrolor.mobihelp.config;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomDataEntry {
    String key;

    String value;

    boolean sensitive;

    public CustomDataEntry(String key, String value, boolean sensitive) {
        this.key = key;
        this.value = value;
        this.sensitive = sensitive;
    }

    /**
     * Throws JSONException when the array has fewer than two elements.
     */
    public CustomDataEntry(JSONArray customDataArray) throws JSONException {
        this.key = customDataArray.getString(0);
        this.value = customDataArray.getString(1);
        // A two-element array such as ["plan","pro"] is read as not sensitive; getBoolean also
        // accepts the strings "true" and "false".
        this.sensitive = customDataArray.length() > 2 && customDataArray.getBoolean(2);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public JSONArray toJsonArray() {
        JSONArray customDataEntry = new JSONArray();
        customDataEntry.put(this.key);
        customDataEntry.put(this.value);
        customDataEntry.put(this.sensitive);
        return customDataEntry;
    }
}
