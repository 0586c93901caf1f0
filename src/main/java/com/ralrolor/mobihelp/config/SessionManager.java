/*
 * Process-wide holder of session diagnostics: breadcrumbs in a BoundedList of size 50, and custom
 * data. Both are loaded from AppConfig on first use and written back after each change.
 * createDebugDataFile gathers app info, custom data, breadcrumbs and recent logcat output into one
 * JSON object. It writes that object to a temp file in the app cache and remembers the file for
 * deleteDebugDataFile. Custom data in the older object format is migrated to the array format
 * before its first load.
 */
package com.ralrolor.mobihelp.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

	private static SessionManager instance;
	private Context appContext;
	private List breadcrumbs;
	private CustomDataMap customData;
	private AppConfig store;
	// The last file createDebugDataFile wrote; deleteDebugDataFile removes it.
	private File debugDataFile;

	/**
	 * Only the Context from the first call is used; later calls return the same instance whatever
	 * context they pass.
	 */
	public static SessionManager getInstance(Context context) {
		if (instance == null) {
			synchronized (SessionManager.class) {
				if (instance == null) {
					instance = new SessionManager(context);
				}
			}
		}

		return instance;
	}

	private SessionManager(Context context) {
		this.appContext = context.getApplicationContext();
		this.store = new AppConfig(context);
	}

	/**
	 * Loads the stored crumbs on first use, appends the new crumb unless it is null, then saves
	 * the whole list; passing null only loads and re-saves.
	 */
	public void leaveBreadcrumb(String breadcrumb) {
		if (breadcrumbs == null) {
			synchronized (SessionManager.class) {
				if (breadcrumbs == null) {
					loadBreadcrumbs();
				}
			}
		}
		if (breadcrumb != null) {
			this.breadcrumbs.add(new Breadcrumb(breadcrumb));
		}
		saveBreadcrumbs();
	}

	public JSONArray getBreadcrumbsJson() {
		JSONArray breadCrumbs = new JSONArray();
		// Before the first leaveBreadcrumb call the crumbs are not loaded, so this returns an
		// empty array even when some are stored.
		if (breadcrumbs == null || breadcrumbs.size() == 0) {
			return breadCrumbs;
		}

		Iterator i = breadcrumbs.iterator();
		while (i.hasNext()) {
			Breadcrumb crumb = (Breadcrumb) i.next();
			breadCrumbs.put(crumb.toJson());
		}
		return breadCrumbs;
	}

	private void loadBreadcrumbs() {
		this.breadcrumbs = new BoundedList(50);
		JSONArray storedBreadcrumbs = store.getBreadcrumbs();
		int len = storedBreadcrumbs.length();
		for (int i = 0; i < len; i++) {
			try {
				JSONObject breadcrumb = storedBreadcrumbs.getJSONObject(i);
				breadcrumbs.add(new Breadcrumb(breadcrumb));
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
	}

	private void saveBreadcrumbs() {
		this.store.setBreadcrumbs(getBreadcrumbsJson());
	}

	public void clearBreadcrumbs() {
		if (this.breadcrumbs != null) this.breadcrumbs.clear();
		// Saves even when nothing was loaded, which writes an empty array over the stored crumbs.
		saveBreadcrumbs();
	}

	/**
	 * Returns the file, or null when creating or writing it throws an IOException; the content
	 * ends with one newline.
	 */
	private File writeTempFile(String fileName, String content) {
		File tmpStore = createTempFile(fileName);
		BufferedWriter buf;
		try {
			tmpStore.createNewFile();
			buf = new BufferedWriter(new FileWriter(tmpStore, true));
			buf.append(content);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			Log.e("MOBIHELP", "Exception occured", e);
			return null;
		}
		return tmpStore;
	}

	private File createTempFile(String fileName) {
		if (appContext != null) {
			File cache = appContext.getCacheDir();
			try {
				// createTempFile puts a unique part between the prefix and ".txt", so each call
				// makes a new file.
				return File.createTempFile(fileName, ".txt", cache);
			} catch (IOException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
		return null;
	}

	public File createDebugDataFile(JSONObject appInfo) {
		JSONObject debugInfo = new JSONObject();
		try {
			debugInfo.put("app_info", appInfo);
			debugInfo.put("custom_data", getCustomDataJson());
			leaveBreadcrumb(null); // loads the stored crumbs if none were left since the start
			debugInfo.put("breadcrumbs", getBreadcrumbs());

			if (canReadLogs()) {
				debugInfo.put("debug_logs", readDebugLogs());
			} else {
				debugInfo.put("debug_logs", "No Permission to Read Logs");
			}
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		debugDataFile = writeTempFile("DebugData", debugInfo.toString());
		return debugDataFile;
	}

	/**
	 * For 4000 lines this builds "logcat -d -v time -t 4000 dalvikvm:I AndroidRuntime:E MOBIHELP:S
	 * mobihelp:S *:D". That command dumps and exits, with timestamps, for the last N lines,
	 * silencing this library's own tags and keeping debug level and above for all others.
	 */
	private String buildLogcatCommand(int noOfLines) {
		StringBuilder logcatCmd = new StringBuilder();
		logcatCmd.append("logcat -d -v time");
		logcatCmd.append(" -t ").append(noOfLines);
		logcatCmd.append(" dalvikvm:I");
		logcatCmd.append(" AndroidRuntime:E");
		logcatCmd.append(" MOBIHELP:S mobihelp:S");
		logcatCmd.append(" *:D");
		return logcatCmd.toString();
	}

	public void deleteDebugDataFile() {
		File tmpStore = debugDataFile;
		if (tmpStore != null && tmpStore.exists()) {
			tmpStore.delete();
		}
	}

	/**
	 * Returns the same array as getBreadcrumbsJson and does not load stored crumbs by itself.
	 */
	public JSONArray getBreadcrumbs() {
		return getBreadcrumbsJson();
	}

	private void ensureCustomData() {
		if (customData == null) {
			synchronized (this) {
				if (customData == null) {
					// Migration runs before the load so that old-format data is converted and
					// saved before it is read.
					migrateCustomData();
					customData = new CustomDataMap(20, store.getCustomData());
				}
			}
		}
	}

	private void saveCustomData() {
		store.setCustomData(getCustomDataArray());
	}

	/**
	 * Converts the old object {key: value} into [[key, value, false], ...], so {"plan":"pro"}
	 * becomes [["plan","pro",false]], marking every migrated entry as not sensitive.
	 */
	private void migrateCustomData() {
		if (store.hasKey("CONFIG_CUSTOM_DATA")) {
			JSONObject oldCustomData = store
					.getJSONObject("CONFIG_CUSTOM_DATA");
			Iterator<?> keys = oldCustomData.keys();
			JSONArray customDataArray = new JSONArray();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				JSONArray customDataEntry = new JSONArray();
				customDataEntry.put(key);
				try {
					customDataEntry.put(oldCustomData.getString(key));
					customDataEntry.put(false);
					customDataArray.put(customDataEntry);
				} catch (JSONException e) {
					Log.e("MOBIHELP", "Exception occured", e);
				}
			}
			store.setCustomData(customDataArray); // Save the migrated custom data.
			store.remove("CONFIG_CUSTOM_DATA"); //Remove the old custom data.
		}
	}
	public void addCustomData(String key, String value, boolean sensitive) {
		ensureCustomData();
		this.customData.addItem(new CustomDataEntry(key, value, sensitive));
		// Saves the full array after each add, so storage always matches the in-memory map.
		this.store.setCustomData(customData.toJsonArray());
	}

	public JSONObject getCustomDataJson() {
		ensureCustomData();
		// In enhanced privacy mode, sensitive entries are left out of the reported object.
		return customData.toJsonObject(store.isEnhancedPrivacyModeEnabled());
	}

	public JSONArray getCustomDataArray() {
		ensureCustomData();
		return customData.toJsonArray();
	}

	/**
	 * Removes that key through the given config first, then empties the in-memory map and saves
	 * the empty array through this manager's own store.
	 */
	public void clearCustomData(AppConfig config) {
		if (config != null) {
			config.remove("CONFIG_CUSTOM_DATA/V2");
		}
		ensureCustomData();
		customData.clear();
		saveCustomData();

	}

	private boolean canReadLogs() {
		String permission = "android.permission.READ_LOGS";
		// Before Jelly Bean, the READ_LOGS permission must be granted. From Jelly Bean on, the
		// check is skipped, because apps there can read only their own log lines.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (appContext
					.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private String readDebugLogs() {
		String pidFilter = null;
		boolean filterLogsByPid = false;
		int pid = android.os.Process.myPid();
		if (pid > 0) {
			// For pid 1234 the filter is "1234):", which matches the "( 1234):" part of a -v time
			// log line.
			pidFilter = Integer.toString(pid) + "):";
		}
		// On older platforms keep only the lines written by this process
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
				&& pid > 0) {
			filterLogsByPid = true;
		}
		// Keeps up to 400 lines by default, while logcat is asked for ten times as many (4000),
		// which leaves room for the lines the pid filter drops.
		int noOfLines = store.getInt("CONFIG_DEBUG_LOG_SIZE", 400);
		BoundedList logLines = new BoundedList();
		logLines.setMaxSize(noOfLines);
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(
					buildLogcatCommand(noOfLines * 10));
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), 8192);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (filterLogsByPid) {
					if (line.contains(pidFilter)) {
						logLines.add(line);
					}
				} else {
					logLines.add(line);
				}

			}
			bufferedReader.close();
		} catch (IOException e) {
			Log.e("MOBIHELP",
					"Mobihelp could not retrieve data from LogCat", e);
		} finally {
			// Also closes the process's streams when reading failed.
			if (process != null) {
				process.destroy();
			}
		}
		// Joins the kept lines with a newline after each; after an IOException, whatever lines
		// were read before it are still returned.
		StringBuilder logs = new StringBuilder();
		for (Iterator iterator = logLines.iterator(); iterator.hasNext();) {
			String line = (String) iterator.next();
			logs.append(line).append("\n");
		}
		return logs.toString();
	}
}
