/*
 * Keeps the SDK's settings as strings in a static in-memory map loaded from EncryptedPreferences.
 * Reads come from that map, and each change is written to both the map and the encrypted store.
 * Typed getters and setters convert booleans, ints, JSON and RFC 3339 times to and from those
 * strings. Because the map and the store are static, all instances share them, and clearAll and
 * the key-removal methods drop entries from both. The version, launch-count and do-not-disturb
 * keys work together so that an app upgrade resets the review-prompt state.
 */
package com.ralrolor.mobihelp.config;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.text.format.Time;
import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
	private static final String[] configKeys = new String[] {
			"CONFIG_REGISTERED", "CONFIG_APP_ID",
			"CONFIG_APP_SECRET", "CONFIG_DOMAIN",
			"CONFIG_GCM_ID", "CONFIG_CUSTOMER_TYPE_FREE",
			"CONFIG_SOLUTION_CATEGORY_ID",
			"CONFIG_BREADCRUMB_SIZE", "CONFIG_DEBUG_LOG_SIZE",
			"FEEDBACK_TYPE", "APP_VERSION",
			"DO_NOT_DISTURB", "APP_STATUS_DELETED",
			"CONFIG_ENHANCED_PRIVACY_MODE_ENABLED",
			"CONFIG_CUSTOM_DATA", "CONFIG_CUSTOM_DATA/V2",
			"CONFIG_BREADCRUMBS", "PREFETCH_SOLUTIONS",
			"AUTOREPLY", "APP_STORE_REVIEW_URL",
			"LAUNCH_COUNT_FOR_REVIEW",
			"CONFIG_CONVERSATIONS_DISABLED" };

	// Keys removed by clearUserKeys()
	private static final String[] userKeys = new String[] {
			"CONFIG_USER_REGISTERED", "CONFIG_API_KEY",
			"SOLUTION_LAST_UPDATED_TIME_V2",
			"TICKET_LAST_UPDATED_TIME",
			"CONFIG_LAST_UPDATE_TIME",
			"UNREAD_TICKET_NOTIFICATIONS",
			"CONFIG_DEVICE_ID", "USER_NAME",
			"USER_EMAIL", "CONFIG_UNREAD_COUNT",
			"CONFIG_HAS_TICKETS",
			"APP_LAUNCH_COUNT",
			"CONFIG_VOTED_ARTICLES" };

	private static String accountSuspendedKey = "CONFIG_ACCOUNT_SUSPENDED";

	private Context context;
	/**
	 * Shared by every instance; it is filled from preferences.getAll() and is then the source for
	 * all reads.
	 */
	private static Map cache;
	private static EncryptedPreferences preferences;

	public AppConfig(Context context) {
		this.context = context.getApplicationContext();
		initPreferences(context);
	}

	/**
	 * The class-wide lock makes concurrent constructors load the store one at a time. The store is
	 * reopened when it was dropped or the map is empty, which is how clearAll gets a fresh state.
	 */
	private static synchronized void initPreferences(Context context) {
		if (preferences == null || cache == null || cache.size() == 0) {
			preferences = new EncryptedPreferences(context,
					"MobihelpPreferences");
			cache = preferences.getAll();
		}
	}

	/**
	 * Null names, null values and a missing store are ignored without notice. The store write uses
	 * apply(), which returns before the disk write finishes, while the map is updated at once so
	 * reads see the new value immediately.
	 */
	private void put(String name, String value) {
		if (name != null && value != null && preferences != null) {
			Editor editor = preferences.createEditor();
			if (editor != null) {
				editor.putString(name, value).apply();
			}
			cache.put(name, value);
		}
	}

	/**
	 * Uses commit(), so the key is gone from disk when this returns.
	 */
	public void remove(String key) {
		if (cache.containsKey(key)) {
			cache.remove(key);
		}
		if (preferences.contains(key)) {
			Editor editor = preferences.createEditor();
			editor.remove(key).commit();
		}
	}

	public boolean hasKey(String key) {
		return cache.containsKey(key);
	}

	/**
	 * A key that is absent or mapped to null yields defValue. A non-String entry in the map would
	 * throw ClassCastException at the cast.
	 */
	public String getString(String key, String defValue) {
		String value = null;
		if (cache.containsKey(key)) {
			value = (String) cache.get(key);
		}
		return (value == null) ? defValue : value;
	}

	public String getString(String key) {
		return getString(key, "");
	}

	public AppConfig setString(String key, String value) {
		put(key, value);
		return this;
	}

	public boolean getBoolean(String key, boolean defValue) {
		String value = getString(key);
		if (value != null) {
			return Boolean.valueOf(value);
		}
		return defValue;
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public AppConfig setBoolean(String key, boolean value) {
		setString(key, Boolean.toString(value));
		return this;
	}

	/**
	 * An unset key parses "{}" to an empty object. Stored text that is not a JSON object is logged
	 * and also gives an empty object, so this never returns null.
	 */
	public JSONObject getJSONObject(String key) {
		try {
			return new JSONObject(getString(key, "{}"));
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return new JSONObject();
	}

	public AppConfig setJsonObject(String key, JSONObject value) {
		if (value != null) {
			setString(key, value.toString());
		}
		return this;
	}

	public JSONArray getJSONArray(String key) {
		try {
			return new JSONArray(getString(key, "[]"));
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return new JSONArray();
	}

	public AppConfig setJsonArray(String key, JSONArray value) {
		if (value != null) {
			setString(key, value.toString());
		}
		return this;
	}

	/**
	 * An unset key reads as "" and returns defValue. For example "12" gives 12, while "abc" or a
	 * value outside int range throws NumberFormatException and gives defValue.
	 */
	public int getInt(String key, int defValue) {
		String value = getString(key);
		if (value.isEmpty()) {
			return defValue;
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public AppConfig setInt(String key, int value) {
		setString(key, Integer.toString(value));
		return this;
	}

	/**
	 * Clears the disk synchronously, then nulls the store and empties the map, so initPreferences
	 * sees both conditions and reopens a now-empty store.
	 */
	public void clearAll() {
		Editor editor = preferences.createEditor();
		editor.clear().commit();
		preferences = null;
		cache.clear();
		initPreferences(this.context);
	}

	/**
	 * Returns the stored id. On first use, or after clearDeviceId stored "", it asks
	 * DeviceIdProvider for an id and saves it, so later calls return the same id.
	 */
	public String getDeviceId() {
		String value = getString("CONFIG_DEVICE_ID", null);
		if (value == null || value.isEmpty()) {
			synchronized (AppConfig.class) {
				if (value == null || value.isEmpty()) {
					value = new DeviceIdProvider(context).getDeviceId();
				}
			}
			setString("CONFIG_DEVICE_ID", value);
		}
		return value;
	}

	public void clearDeviceId() {
		setString("CONFIG_DEVICE_ID", "");
	}

	/**
	 * Returns null when the key is unset; otherwise it parses RFC 3339 text such as that written
	 * by setTimeToNow.
	 */
	public Time getTime(String key) {
		Time time = null;
		String value = getString(key);
		if (!value.isEmpty()) {
			time = new Time();
			time.parse3339(value);
		}
		return time;
	}

	public void setTimeToNow(String key) {
		Time time = new Time();
		time.setToNow();
		// format3339(false) keeps the time of day, not just the date.
		setString(key, time.format3339(false));
	}

	/* Helpers specific to user settings */

	public String getUserEmail() {
		return getString("USER_EMAIL");
	}

	public void setUserEmail(String email) {
		setString("USER_EMAIL", email);
	}

	public String getUserName() {
		return getString("USER_NAME");
	}

	public void setUserName(String name) {
		setString("USER_NAME", name);
	}

	/* Helpers specific to app settings */

	public String getDomain() {
		return getString("CONFIG_DOMAIN");
	}

	public String getApiKey() {
		return getString("CONFIG_API_KEY");
	}

	public String getAppId() {
		return getString("CONFIG_APP_ID");
	}

	public String getAppSecret() {
		return getString("CONFIG_APP_SECRET");
	}

	public JSONArray getCustomData() {
		return getJSONArray("CONFIG_CUSTOM_DATA/V2");
	}

	public AppConfig setCustomData(JSONArray customData) {
		setJsonArray("CONFIG_CUSTOM_DATA/V2", customData);
		return this;
	}

	public JSONArray getBreadcrumbs() {
		String value = getString("CONFIG_BREADCRUMBS", "[]");
		try {
			return new JSONArray(value);
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return new JSONArray();
	}

	/**
	 * breadCrumbs must not be null, since toString() is called on it directly.
	 */
	public void setBreadcrumbs(JSONArray breadCrumbs) {
		setString("CONFIG_BREADCRUMBS", breadCrumbs.toString());
	}

	public boolean isCustomerTypeFree() {
		return getBoolean("CONFIG_CUSTOMER_TYPE_FREE", false);
	}

	public Time getSolutionLastUpdatedTime() {
		return getTime("SOLUTION_LAST_UPDATED_TIME_V2");
	}

	public void setSolutionLastUpdatedTimeToNow() {
		setTimeToNow("SOLUTION_LAST_UPDATED_TIME_V2");
	}

	public int getAppLaunchCount() {
		return getInt("APP_LAUNCH_COUNT", 0);
	}

	/**
	 * Read-then-write with no locking: a stored 4 becomes 5, and an unset count starts from 0 and
	 * becomes 1.
	 */
	public void incrementAppLaunchCount() {
		int count = getInt("APP_LAUNCH_COUNT", 0);
		setInt("APP_LAUNCH_COUNT", ++count);
	}

	/**
	 * On upgrade, for example stored 3 and installed version code 4, this records 4, resets the
	 * launch count to 0 and clears do-not-disturb. An equal or lower version changes nothing.
	 */
	public void checkAppVersion() {
		int version = this.getInt("APP_VERSION", 0);
		int appVersion = MobihelpUtils.getAppVersionCode(context);
		if (version < appVersion) {
			setInt("APP_VERSION", appVersion);
			setInt("APP_LAUNCH_COUNT", 0);
			setBoolean("DO_NOT_DISTURB", false);
		}
	}

	public boolean isDoNotDisturb() {
		// Runs the version check first, so a do-not-disturb choice made on an older version is
		// lifted after an upgrade.
		checkAppVersion();
		return getBoolean("DO_NOT_DISTURB", false);
	}

	public void enableDoNotDisturb() {
		setBoolean("DO_NOT_DISTURB", true);
	}

	public int getUnreadCount() {
		return getInt("CONFIG_UNREAD_COUNT", 0);
	}

	public void setUnreadCount(int count) {
		setInt("CONFIG_UNREAD_COUNT", count);
	}

	/**
	 * -1 marks a threshold that was never set.
	 */
	public int getLaunchCountForReview() {
		return getInt("LAUNCH_COUNT_FOR_REVIEW", -1);
	}

	public boolean hasTickets() {
		return getBoolean("CONFIG_HAS_TICKETS", false);
	}

	public void setHasTickets(boolean hasTickets) {
		setBoolean("CONFIG_HAS_TICKETS", hasTickets);
	}

	public boolean isAppStatusDeleted() {
		return getBoolean("APP_STATUS_DELETED", false);
	}

	public void setAppStatusDeleted(boolean value) {
		setBoolean("APP_STATUS_DELETED", value);
	}

	public boolean isAccountSuspended() {
		return getBoolean(accountSuspendedKey, false);
	}

	public void setAccountSuspended(boolean value) {
		setBoolean(accountSuspendedKey, value);
	}

	public boolean isUnavailable() {
		return isAppStatusDeleted() || isAccountSuspended();
	}

	public boolean getPrefetchSolutions() {
		return getBoolean("PREFETCH_SOLUTIONS");
	}

	public boolean isAutoReplyEnabled() {
		return getBoolean("AUTOREPLY");
	}

	public void clearUserKeys() {
		removeKeys(userKeys);
	}

	public String getAppStoreReviewUrl() {
		return getString("APP_STORE_REVIEW_URL");
	}

	/**
	 * Batches every removal into one editor and commits once. Map entries are removed first, so
	 * reads stop seeing the keys even before the commit.
	 */
	private void removeKeys(String[] keys) {
		Editor editor = preferences.createEditor();
		for (String key : keys) {
			if (cache.containsKey(key)) {
				cache.remove(key);
			}
			if (preferences.contains(key)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public boolean isEnhancedPrivacyModeEnabled() {
		return getBoolean("CONFIG_ENHANCED_PRIVACY_MODE_ENABLED");
	}

	public boolean isConversationsDisabled() {
		return getBoolean("CONFIG_CONVERSATIONS_DISABLED", false);
	}

	public void setConversationsDisabled(boolean value) {
		setBoolean("CONFIG_CONVERSATIONS_DISABLED", value);
	}

	public JSONObject getVotedArticles() {
		return getJSONObject("CONFIG_VOTED_ARTICLES");
	}

	public void setVotedArticles(JSONObject articlesMap) {
		setJsonObject("CONFIG_VOTED_ARTICLES", articlesMap);
	}

}
