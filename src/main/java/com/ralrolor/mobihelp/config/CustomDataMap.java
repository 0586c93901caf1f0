/*
 * Keeps custom data entries in an OrderedMap, each put under its own key. It can be filled from a
 * JSON array of [key, value, sensitive] arrays. It writes back either in that same form or as a
 * flat key-to-value object that can leave out sensitive entries.
 */
package com.ralrolor.mobihelp.config;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDataMap extends OrderedMap<String, CustomDataEntry> {
    
    public CustomDataMap(int capacity) {
        super(capacity);
    }
    
    public CustomDataMap(int capacity, JSONArray array) {
        this(capacity);
        loadFromJsonArray(array);
    }
    
    public void addItem(CustomDataEntry entry) {
        put(entry.getKey(), entry);
    }
    
    public JSONObject toJsonObject(boolean filterSensitiveEntries) {
        JSONObject customDataJson = new JSONObject();
        for (CustomDataEntry entry : values()) {
            try {
                // Only the object form filters; toJsonArray always keeps the sensitive entries, so
                // saved data loses nothing.
                if(filterSensitiveEntries && entry.isSensitive()) {
                    continue;
                }
                customDataJson.put(entry.getKey(), entry.getValue());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        return customDataJson;
    }
    
    public JSONArray toJsonArray() {
        JSONArray customDataJsonArray = new JSONArray();
        for (CustomDataEntry entry : values()) {
            customDataJsonArray.put(entry.toJsonArray());
        }
        return customDataJsonArray;        
    }
    
    private void loadFromJsonArray (JSONArray array) {
        int length = array.length();
        // An element that is not an array, or is too short, is logged and skipped, so one bad
        // entry does not stop the rest from loading.
        for(int iter = 0; iter < length; iter++) {
            try {
                addItem(new CustomDataEntry(array.getJSONArray(iter)));
            } catch (JSONException e) {
                Log.e("MOBIHELP", "Exception occured", e);
            }
        }
    }
}
