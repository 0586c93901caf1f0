/*
 * Static helpers for the support SDK that collect device and app details, set up screen chrome,
 * format times and check the host app's setup. applyConfig pushes configured keys into the shared
 * ApiClient, and the session and event methods only build actions and enqueue them through
 * MessageStore. getDeviceData builds a flat JSON report from private probes for network, battery,
 * orientation, storage and locale. verifyComponents and checkPermissions compare the host manifest
 * and granted permissions against the fixed lists held in static fields and throw on the first
 * gap. The only mutable static state is packageInfo, which getDeviceData overwrites on each call.
 */
package com.ralrolor.mobihelp.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.cache.CacheDatabase;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.exception.MissingPermissionException;
import com.ralrolor.mobihelp.exception.MobihelpComponentNotFoundException;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.service.request.InitAction;
import com.ralrolor.mobihelp.service.request.SendEventAction;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobihelpUtils {
  /**
   * Overwritten by every getDeviceData call and read only within that call; other methods fetch
   * their own PackageInfo instead of using it.
   */
  private static PackageInfo packageInfo;
  /**
   * Iterated in order by checkPermissions, so the first ungranted entry decides which exception is
   * thrown.
   */
  private static final List requiredPermissions = new PermissionList();
  /**
   * Positions in this list are the keys of the found-flags array in verifyComponents, and
   * indexOfComponent maps a manifest name back to one of these positions.
   */
  private static final List componentNames = new ComponentList();

  public static void applyConfig(AppConfig config) {
    if(config == null) {
      Log.e("MOBIHELP", "Unable to initialize Communication Manager with keys due to null config");
      return;
    }

    Log.d("MOBIHELP", "Setting HostName to " + config.getString("CONFIG_DOMAIN"));

    // Each key is applied only when non-null and non-empty, so a missing value leaves whatever
    // ApiClient already holds rather than clearing it.
    if(config.getDomain() != null && !config.getDomain().isEmpty())
      ApiClient.INSTANCE.setHost(config.getDomain());
    if(config.getAppId() != null && !config.getAppId().isEmpty())
      ApiClient.INSTANCE.setAppId(config.getAppId());
    if(config.getAppSecret() != null && !config.getAppSecret().isEmpty())
      ApiClient.INSTANCE.setAppSecret(config.getAppSecret());
    if(config.getApiKey() != null && !config.getApiKey().isEmpty())
      ApiClient.INSTANCE.setApiKey(config.getApiKey());
  }

  public static void startSession(Context context) {
    if(context == null)
      return;

    // Nothing is sent here; the init action is only queued, and MessageStore decides when it runs.
    MessageStore.enqueue(context, new InitAction());
  }

  public static void sendEventWithData(Context context, String ticketId, long refreshInterval) {
    if(context == null)
      return;

    SendEventAction action = new SendEventAction();

    // A null ticket id leaves the ticket filter unset, so all tickets are synced.
    if(ticketId != null) {
      action.setTicketFilter(ticketId);
    }
    // The interval is set even when it is 0, which is what sendDefaultEvent passes.
    action.setRefreshInterval(refreshInterval);

    MessageStore.enqueue(context, action);
  }

  public static void sendEventWithDelay(Context context, long refreshInterval) {
    sendEventWithData(context, null, refreshInterval);
  }

  public static void sendDefaultEvent(Context context) {
    sendEventWithData(context, null, 0L);
  }

  /**
   * The length must not be negative, because substring rejects a negative end index. For example
   * truncate("hello", 3) returns "hel", and null or empty text returns "".
   */
  public static String truncate(String text, int length) {
    if(text == null || text.length() <= 0) {
      return "";
    }

    if(text.length() > length) {
      return text.substring(0, length);
    } else {
      return text;
    }
  }

  public static JSONObject getDeviceData(Context context) {

    if(context == null)
      throw new IllegalArgumentException("getDeviceData() requires a valid context");

    // The config is read only for the privacy flag that decides whether the locale and telephony
    // fields are added below.
    AppConfig config = new AppConfig(context);
    JSONObject json = new JSONObject();

    try {
      // If the package lookup fails, the catch below skips every put, so the caller gets an empty
      // object rather than an exception.
      packageInfo = context.getPackageManager().getPackageInfo(getPackageName(context), 0);
      json.put("app_name", getApplicationName(context));
      json.put("app_identifier", packageInfo.applicationInfo.packageName);
      // The version is sent as versionName, a space, then versionCode in parentheses;
      // getAppVersionName builds the same value without the space.
      json.put("app_version", packageInfo.versionName + " ("+ packageInfo.versionCode + ")");
      json.put("app_install_time", formatTimestamp(packageInfo.firstInstallTime));
      json.put("app_update_time", formatTimestamp(packageInfo.lastUpdateTime));
      json.put("mobihelp_sdk_version", "1.5.5");
      json.put("os", "Android");
      json.put("os_version", Build.VERSION.RELEASE + " (API Level " + Build.VERSION.SDK_INT + ")");

      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;

      // This strips a repeated maker prefix. For example, maker "Maker" and model "Maker Z5" give
      // device_model "Z5". A model that does not start with the maker string is sent unchanged.
      if (model.startsWith(manufacturer)) {
        model = model.substring(manufacturer.length()).trim();
      }

      // Locale.ENGLISH keeps the upper-casing the same whatever the device language is, so it does
      // not change with locale-specific letter rules.
      json.put("device_make", manufacturer.toUpperCase(Locale.ENGLISH));
      json.put("device_model", model);
      json.put("device_sw_build", Build.BRAND.toUpperCase(Locale.ENGLISH));
      json.put("active_network_type", getActiveNetworkType(context));
      json.put("battery_level", getBatteryLevel(context));
      json.put("battery_status", getBatteryStatus(context));
      json.put("screen_orientation", getScreenOrientation(context));

      // 5115 selects internal storage, 5116 external storage
      json.put("storage_space_internal", getStorageAvailable(5115) + " / " + getStorageTotal(5115));

      String externalStorage = "NA";
      // Emulated external storage shares the internal volume, so its numbers would only repeat the
      // internal figure; in that case "NA" is sent instead.
      if(!isEmulatedStorage()) {
        externalStorage = getStorageAvailable(5116) + " / " + getStorageTotal(5116);
      }
      json.put("storage_space_sd", externalStorage);

      // With enhanced privacy on, the report omits both locales and all mobile network fields.
      if(!config.isEnhancedPrivacyModeEnabled()) {
        json.put("app_locale", context.getResources().getConfiguration().locale);
        json.put("os_locale", getOsLocale());
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        json.put("mobile_network_type", getNetworkTypeName(telephonyManager));
        // The telephony manager is used without a null check here, unlike in getNetworkTypeName.
        json.put("mobile_network_operator_name", telephonyManager.getNetworkOperatorName());
        json.put("mobile_network_country_code", telephonyManager.getNetworkCountryIso().toUpperCase(Locale.ENGLISH));
      }

    } catch (NameNotFoundException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    } catch (JSONException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    }

    return json;
  }

  public static String getApplicationName(Context context) {
    if (context == null)
      throw new IllegalArgumentException("getApplicationName() requires a valid context");

    // labelRes is 0 when the manifest label is a literal string rather than a resource, so the
    // package manager label is used in that case.
    int stringId = context.getApplicationInfo().labelRes;

    if (stringId != 0)
      return context.getString(stringId);
    else
      return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
  }

  public static String getPackageName(Context context) {
    if (context == null)
      throw new IllegalArgumentException("getPackageName() requires a valid context");

    return context.getApplicationInfo().packageName;
  }

  public static void setupActionBar(Context context, int titleResId) {
    // The support action bar API exists only on ActionBarActivity, so any other context is
    // rejected before the cast below.
    if(context == null || !(context instanceof ActionBarActivity)) {
      throw new IllegalArgumentException("setupActionbar() requires a valid activity context");
    }

    ActionBar actionBar = ((ActionBarActivity)context).getSupportActionBar();

    // A theme without a window action bar returns null here, and the method then tries to inject a
    // Toolbar and install it as the action bar.
    if(actionBar == null) {
      actionBar = createToolbarActionBar(context);
    }

    if(actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      // A title id of 0 leaves the current title untouched.
      if(titleResId != 0) {
        actionBar.setTitle(titleResId);
      }
    } else {
      // Unable to create the action bar
      Log.e("MOBIHELP_WARNING", "Failed to set ActionBar for Mobihelp Activity");
    }


  }

  private static ActionBar createToolbarActionBar(Context context) {
    try {
      // This probes for the support Toolbar class at runtime; if it is absent, the catch below
      // logs and returns null, and setupActionBar then logs its own warning.
      Class<?> klass = Class.forName("android.support.v7.widget.Toolbar");
      if(klass != null) {

        // First find the FrameLayout
        FrameLayout rootFrame = null;
        // The toolbar can only be overlaid on a FrameLayout content root; for any other root, the
        // existing (possibly null) support action bar is returned unchanged.
        View v = ((Activity) context).findViewById(android.R.id.content);
        if (v instanceof FrameLayout) {
          rootFrame = ((FrameLayout) v);
        } else {
          return ((ActionBarActivity) context).getSupportActionBar();
        }

        // Drop in the toolbar
        View mobihelpActionBar = LayoutInflater.from(context).inflate(R.layout.mobihelp_toolbar, null);

        Toolbar toolbar = null;
        if(mobihelpActionBar != null && mobihelpActionBar.findViewById(R.id.mobihelp_material_toolbar) instanceof Toolbar) {
          toolbar = ((Toolbar)mobihelpActionBar.findViewById(R.id.mobihelp_material_toolbar));
        } else {
          // The Toolbar view was not found in layout/mobihelp_toolbar.xml
          Log.e("MOBIHELP_WARNING", "Toolbar Missing ! Did you uncomment the toolbar widget in layout/mobihelp_toolbar.xml and remove the dummy view ?");
          return null;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        params.setMargins(0, 0, 0, 0);
        mobihelpActionBar.setLayoutParams(params);
        // addView appends the toolbar after the existing children, so it is drawn on top of them
        // at the top edge.
        rootFrame.addView(mobihelpActionBar);

        // The activity's content view must already be set, so that child 0 is that content; it is
        // pushed down by 56dp to clear the toolbar. If the frame was empty, child 0 is the toolbar
        // itself. For example, at density 2.0 the top padding grows by 112px.
        View theChild = rootFrame.getChildAt(0);
        if(theChild != null) {
          int left = theChild.getPaddingLeft(), right = theChild.getPaddingRight(), bottom = theChild.getPaddingBottom(), top = theChild.getPaddingTop() + dpToPx(context, 56);
          theChild.setPadding(left, top, right, bottom);
        }

        // This must run after the toolbar is in the hierarchy, so that the getSupportActionBar
        // call at the end returns the new toolbar-backed bar.
        if(toolbar != null) {
          ((ActionBarActivity) context).setSupportActionBar(toolbar);
        }
      }
    } catch (ClassNotFoundException e) {
      Log.e("MOBIHELP_WARNING", "Failed to setup Toolbar based ActionBar", e);
      return null;
    }
    return ((ActionBarActivity) context).getSupportActionBar();
  }

  public static void showSupportDisabledToast(Context context) {
    if(context == null) {
      return;
    }
    Toast.makeText(context, R.string.mobihelp_error_support_section_disabled, Toast.LENGTH_LONG).show();
  }

  public static String getTimeAgo(Context context, String timestamp) {

    if(context == null || timestamp == null || timestamp.isEmpty())
      return "";

    Time ticketTime = new Time();
    // parse3339 throws on a malformed string, and this method does not catch it.
    ticketTime.parse3339(timestamp);

    Time now = new Time();
    now.setToNow();

    long diff = (now.toMillis(true) - ticketTime.toMillis(true));

    // The millisecond difference becomes seconds, and a timestamp at or after now is clamped to 1
    // second, so future times read as "just now".
    if(diff > 0) {
      diff /= 1000;
    } else {
      diff = 1;
    }

    // All units are derived from the same seconds by integer division, and months are taken as 30
    // days. For example, 10,800 seconds gives 180 minutes and 3 hours, so the hours branch is
    // chosen.
    long minutes = diff / 60;
    long hours = diff / (60 * 60);
    long days = diff / (60 * 60 * 24);
    long weeks = diff / (60 * 60 * 24 * 7);
    long months = diff / (60 * 60 * 24 * 30);

    String time = "";
    // Branches are tested from finest to coarsest. Under 2 minutes is "just now"; 24 to 47 hours
    // is "a day ago". 30 days gives weeks 4 and picks the weeks branch, while 35 days gives weeks
    // 5 and months 1 and picks months. From 360 days on, the result is "more than a year ago".
    if(diff < 120) {
      time = StringFormatter.create(context, R.string.mobihelp_time_just_now)
          .format().toString();
    } else if(minutes < 60) {
      time = StringFormatter.create(context, R.string.mobihelp_time_n_mins_ago)
          .put("mins", minutes).format().toString();
    } else if(hours < 24) {
      time = StringFormatter.createPlural(context, R.plurals.mobihelp_time_n_hrs_ago, (int) (hours))
          .put("hours", hours).format().toString();
    } else if(hours < 48) {
      time = StringFormatter.create(context, R.string.mobihelp_time_a_day_ago)
          .format().toString();
    } else if(days < 7) {
      time = StringFormatter.create(context, R.string.mobihelp_time_n_days_ago)
          .put("days", days).format().toString();
    } else if(weeks < 5) {
      time = StringFormatter.createPlural(context, R.plurals.mobihelp_time_n_weeks_ago, (int) (weeks))
          .put("weeks", weeks).format().toString();
    } else if(months < 12) {
      time = StringFormatter.createPlural(context, R.plurals.mobihelp_time_n_months_ago, (int) (months))
          .put("months", months).format().toString();
    } else {
      time = StringFormatter.create(context, R.string.mobihelp_time_more_than_a_year_ago)
          .format().toString();
    }

    return time;
  }

  public static String getAppVersionName(Context context) {
    if(context == null) {
      throw new IllegalArgumentException("getAppVersion() requires a valid context");
    }

    PackageInfo pInfo;
    try {
      pInfo = context.getPackageManager().getPackageInfo(getPackageName(context), 0);
    } catch (NameNotFoundException e) {
      // Unlike getDeviceData, a failed lookup here is reported to the caller as null.
      return null;
    }
    return pInfo.versionName + "(" + pInfo.versionCode + ")";
  }

  public static int getAppVersionCode(Context context) {
    if(context == null) {
      throw new IllegalArgumentException("getAppVersion() requires a valid context");
    }

    PackageInfo pInfo;
    try {
      pInfo = context.getPackageManager().getPackageInfo(getPackageName(context), 0);
    } catch (NameNotFoundException e) {
      return 0;
    }
    return pInfo.versionCode;
  }

  public static void hideKeyboard(Context context, IBinder windowToken) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The flags value 0 hides the keyboard without restricting when it may be hidden. The context
    // must be non-null, because it is dereferenced before any check.
    imm.hideSoftInputFromWindow(windowToken, 0);
  }

  public static boolean isNetworkConnected(Context context, boolean showHint) {
    if(context == null) {
      throw new IllegalArgumentException("isConnected() requires a valid context");
    }

    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

    // A network that is still connecting counts as connected; only a missing or idle active
    // network returns false, and it shows a toast first when showHint is set.
    if(activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
      if(showHint)
        Toast.makeText(context, R.string.mobihelp_error_no_network_connection, Toast.LENGTH_LONG).show();
      return false;
    }

    return true;
  }

  public static boolean isOnSlowMobileNetwork(Context context) {
    if(context == null) {
      throw new IllegalArgumentException("isConnected() requires a valid context");
    }

    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

    // Only mobile networks on 1xRTT, GPRS or EDGE count as slow. Wi-Fi, faster mobile subtypes and
    // having no active network all return false, and getCacheLimit halves its limit on this
    // result.
    if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
      int subType = activeNetwork.getSubtype();
      switch (subType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
          return true;
        default:
          return false;
      }
    } else {
      return false;
    }

  }

  public static void addPoweredByFooter(Context context) {
    if(context == null || !(context instanceof Activity)) {
      throw new IllegalArgumentException("addFooter() expected an activity context as argument, provided context wasn't a valid activity context");
    }

    AppConfig appConfig = new AppConfig(context.getApplicationContext());
    // The footer is added only for the free customer type; every other type returns before any
    // view is created.
    if(appConfig == null || !appConfig.isCustomerTypeFree()) {
      return;
    }

    // Create the view with text
    Activity activity = (Activity) context;
    TextView footerView = new TextView(activity);
    footerView.setBackgroundColor(Color.BLACK);
    footerView.setTextColor(Color.WHITE);
    footerView.setTextSize(10);
    footerView.setText("Powered by Ralrolor");
    footerView.setGravity(Gravity.CENTER);

    // At density 1.5, 2dp rounds to 3px of top and bottom padding.
    int padding = dpToPx(context, 2);
    footerView.setPadding(0, padding, 0, padding);

    // Add it at the bottom of the root frame
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
    params.setMargins(0, 0, 0, 0);
    footerView.setLayoutParams(params);


    FrameLayout frame = null;
    // As with the toolbar, the footer can only be overlaid on a FrameLayout content root; for any
    // other root, nothing is added.
    View view = activity.findViewById(android.R.id.content);
    if (view instanceof FrameLayout) {
      frame = ((FrameLayout) view);
    } else {
      return;
    }

    frame.addView(footerView);

    // Child 0 gets 16dp of extra bottom padding so its last lines are not hidden behind the
    // footer. At density 1.5, that is 24px.
    int dp16 = dpToPx(context, 16);

    if(frame.getChildAt(0) != null) {
      int left = frame.getChildAt(0).getPaddingLeft(),
          right = frame.getChildAt(0).getPaddingRight(),
          top = frame.getChildAt(0).getPaddingTop(),
          bottom = frame.getChildAt(0).getPaddingBottom() + dp16;
      frame.getChildAt(0).setPadding(left, top, right, bottom);
    }

  }

  public static int dpToPx(Context context, int dpValue) {
    // Zero or negative dp values and a null context return 0 without reading resources.
    if(context == null || dpValue <= 0)
      return 0;

    Resources r = context.getResources();
    float px = dpValue * r.getDisplayMetrics().density;
    // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 56dp at density 1.5
    // is 84.0, which gives 84, and 3dp at density 1.5 is 4.5, which gives 5.
    return (int)(px + 0.5);
  }

  public static void rateApp(Context context) {
    AppConfig appConfig = new AppConfig(context);
    // This is called before any store launch, so it runs even if no activity can be started.
    appConfig.enableDoNotDisturb();

    String appPackage = context.getPackageName();
    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
    // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-activity context such as the
    // application context.
    appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    Uri appStoreUri = null;
    // A configured review URL takes priority. It must be non-null, because isEmpty is called on
    // it.
    if(!appConfig.getAppStoreReviewUrl().isEmpty()) {
      appStoreUri = Uri.parse(appConfig.getAppStoreReviewUrl());
    }
    else {
      try {
        // The market scheme is tried first. If no app handles it, the catch switches to the
        // store's web page, which is then opened by the shared launch below.
        appStoreUri = Uri.parse("market://details?id=" + appPackage);
        context.startActivity(appStoreIntent.setData(appStoreUri));
        return;
      } catch (ActivityNotFoundException e) {
        // No market app: try the web version
        appStoreUri = Uri.parse("http://play.google.com/store/apps/details?id="
            + appPackage);
      }
    }

    appStoreIntent.setData(appStoreUri);
    try {
      // A failure on this last attempt only shows a toast; it does not throw to the caller.
      context.startActivity(appStoreIntent);
    } catch (ActivityNotFoundException e) {
      // No app can open the review URL or the store's web page
      Toast.makeText(context,
          context.getString(R.string.mobihelp_error_unable_to_launch_app_store),
          Toast.LENGTH_LONG).show();
    }

  }

  private static String getOsLocale() {
    String currentLocale = "";
    try {
      Class<?> amn = Class.forName("android.app.ActivityManagerNative");
      Object activityManagerNative = null, config = null;
      Method getDefault = amn.getMethod("getDefault");
      getDefault.setAccessible(true);
      // getDefault is static, so the receiver passed to invoke is ignored, and passing the Class
      // object is harmless.
      activityManagerNative = getDefault.invoke(amn);
      Method getConfiguration = amn.getMethod("getConfiguration");
      getConfiguration.setAccessible(true);
      // The system-wide configuration is read through this reflective call, so the result reflects
      // the OS locale rather than the app's resource locale sent as app_locale.
      config = getConfiguration.invoke(activityManagerNative);
      Locale locale = ((Configuration) config).locale;
      // A configuration without a locale leaves the process default.
      currentLocale = (locale != null ? locale : Locale.getDefault()).toString();
    } catch (ClassNotFoundException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    } catch (NoSuchMethodException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    } catch (IllegalArgumentException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    } catch (IllegalAccessException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    } catch (InvocationTargetException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    }
    // Any reflective failure is logged and leaves the empty string.
    return currentLocale;
  }

  private static String getNetworkTypeName(TelephonyManager telephonyManager) {
    if (telephonyManager == null)
      return "UNKNOWN";

    switch (telephonyManager.getNetworkType()) {
      case TelephonyManager.NETWORK_TYPE_1xRTT:
        return "1xRTT";
      case TelephonyManager.NETWORK_TYPE_CDMA:
        return "CDMA";
      case TelephonyManager.NETWORK_TYPE_EDGE:
        return "EDGE";
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        return "EHRPD";
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
        return "EVDO 0";
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
        return "EVDO A";
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
        return "EVDO B";
      case TelephonyManager.NETWORK_TYPE_GPRS:
        return "GPRS";
      case TelephonyManager.NETWORK_TYPE_HSDPA:
        return "HSDPA";
      case TelephonyManager.NETWORK_TYPE_HSPA:
        return "HSPA";
      case TelephonyManager.NETWORK_TYPE_HSUPA:
        return "HSUPA";
      case TelephonyManager.NETWORK_TYPE_IDEN:
        return "IDEN";
      case TelephonyManager.NETWORK_TYPE_LTE:
        return "LTE";
      case TelephonyManager.NETWORK_TYPE_UMTS:
        return "UMTS";
      case TelephonyManager.NETWORK_TYPE_HSPAP:
        // HSPAP is reported with the label "HSDPA+" as written here, so the server sees that
        // string, not "HSPAP".
        return "HSDPA+";
      case TelephonyManager.NETWORK_TYPE_UNKNOWN:
      default:
        return "UNKNOWN";
    }
  }

  public static final void verifyComponents(Context context) {
    if(context == null) {
      return;
    }

    // One false flag is created per required component, keyed by its position in componentNames,
    // so that each name can be ticked off once found.
    SparseBooleanArray indexCheckList = new SparseBooleanArray();
    for(int i = 0; i < componentNames.size(); ++i) {
      indexCheckList.append(i, false);
    }

    String packageName;
    PackageManager pm;
    PackageInfo info;
    try {
      packageName = getPackageName(context);
      pm = context.getPackageManager();
      // The three GET_ flags are needed because without them the activities, receivers and
      // services arrays are left null.
      info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);

      int tempIndex;

      // First look at the activities
      if(info.activities == null) {
        throw new MobihelpComponentNotFoundException("Activities");
      }

      for(int i = 0, SIZE = info.activities.length; i < SIZE; ++i) {
        // contains is a case-sensitive check and indexOfComponent a case-insensitive one, so a
        // manifest name is marked only when it matches a list entry exactly.
        if(componentNames.contains(info.activities[i].name) && (tempIndex = indexOfComponent(info.activities[i].name)) != -1) {
          indexCheckList.put(tempIndex, true);
        }
      }

      // Then look at the receivers
      if(info.receivers == null) {
        throw new MobihelpComponentNotFoundException("Receivers");
      }

      for(int i = 0, SIZE = info.receivers.length; i < SIZE; ++i) {
        if(componentNames.contains(info.receivers[i].name) && (tempIndex = indexOfComponent(info.receivers[i].name)) != -1) {
          indexCheckList.put(tempIndex, true);
        }
      }

      // Then look at the services
      if(info.services == null) {
        throw new MobihelpComponentNotFoundException("Services");
      }

      for(int i = 0, SIZE = info.services.length; i < SIZE; ++i) {
        if(componentNames.contains(info.services[i].name) && (tempIndex = indexOfComponent(info.services[i].name)) != -1) {
          indexCheckList.put(tempIndex, true);
        }
      }

      // Now look for the missing components
      for(int i = 0; i < componentNames.size(); ++i) {
        if(!indexCheckList.get(i)) {
          throw new MobihelpComponentNotFoundException((String) componentNames.get(i));
        }
      }

    } catch (NameNotFoundException e) {
    }
  }

  private static int indexOfComponent(String name) {
    for(int i = 0; i < componentNames.size(); ++i) {
      // This is a linear, case-insensitive search that returns the first matching position, or -1.
      if(((String) componentNames.get(i)).equalsIgnoreCase(name))
        return i;
    }
    return -1;
  }

  public static final void checkPermissions(Context context) {
    if (context == null) {
      return;
    }

    for (Object item : requiredPermissions) {
      String permission = (String) item;

      // checkCallingOrSelfPermission also accepts this process's own permissions, so for the app's
      // own code this checks what the manifest was granted.
      if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        throw new MissingPermissionException(permission);
      }
    }
  }

  private static String getActiveNetworkType(Context context) {
    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
    String dataInfo = "UNKNOWN";

    // A disconnected active network, or any type other than Wi-Fi or the mobile variants, is
    // reported as "UNKNOWN".
    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
      switch (activeNetwork.getType()) {
        case ConnectivityManager.TYPE_WIFI:
          dataInfo = "WiFi Network";
          break;
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_DUN:
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
        case ConnectivityManager.TYPE_MOBILE_SUPL:
          dataInfo = "Mobile Network";
          break;
      }
    }
    return dataInfo;
  }

  private static String getBatteryStatus(Context context) {
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // Registering a null receiver for the sticky battery broadcast returns its last Intent without
    // leaving a receiver registered.
    Intent batteryStatus = context.registerReceiver(null, ifilter);
    String batteryInfo = "";
    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

    switch (status) {
      case BatteryManager.BATTERY_STATUS_CHARGING:
        batteryInfo = "CHARGING";
        break;
      case BatteryManager.BATTERY_STATUS_DISCHARGING:
        batteryInfo = "DISCHARGING";
        break;
      case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        batteryInfo = "NOT CHARGING";
        break;
      case BatteryManager.BATTERY_STATUS_FULL:
        batteryInfo = "FULL";
        break;
      default:
        batteryInfo = "UNKNOWN";
        break;
    }

    // The plug state is appended to the status. For example, charging over USB gives "CHARGING
    // (USB PLUGGED)", and an unplugged or unknown source adds nothing.
    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

    switch (chargePlug) {
      case BatteryManager.BATTERY_PLUGGED_AC:
        batteryInfo = batteryInfo + " (AC PLUGGED)";
        break;
      case BatteryManager.BATTERY_PLUGGED_USB:
        batteryInfo = batteryInfo + " (USB PLUGGED)";
        break;
      case BatteryManager.BATTERY_PLUGGED_WIRELESS:
        batteryInfo = batteryInfo + " (WIRELESS)";
        break;
      default:
        break;
    }

    return batteryInfo;
  }

  private static String getBatteryLevel(Context context) {
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent batteryStatus = context.registerReceiver(null, ifilter);

    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // The cast to float keeps the division from truncating to 0 before scaling. For example, level
    // 2 of scale 3 is 66.66, which the int cast below turns into "66".
    float batteryPct = (level / (float)scale) * 100;

    return Integer.toString((int) batteryPct);
  }

  private static String getScreenOrientation(Context context) {
    WindowManager windowManager = (WindowManager)  context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = windowManager.getDefaultDisplay().getRotation();
    int configOrientation = context.getResources().getConfiguration().orientation;

    String screenOrientation = "UNDEFINED";

    // The configuration orientation and the display rotation are read separately, so a result such
    // as "LANDSCAPE (90 DEG ROTATION)" reports both. An orientation that is neither landscape nor
    // portrait stays "UNDEFINED".
    switch (configOrientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        screenOrientation = "LANDSCAPE";
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        screenOrientation = "PORTRAIT";
        break;
    }

    switch (rotation) {
      case Surface.ROTATION_0:
        screenOrientation = screenOrientation + " (0 DEG ROTATION)";
        break;
      case Surface.ROTATION_90:
        screenOrientation = screenOrientation + " (90 DEG ROTATION)";
        break;
      case Surface.ROTATION_180:
        screenOrientation = screenOrientation + " (180 DEG ROTATION)";
        break;
      case Surface.ROTATION_270:
        screenOrientation = screenOrientation + " (270 DEG ROTATION)";
        break;
    }

    return screenOrientation;
  }

  private static boolean isEmulatedStorage() {
    String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    // This test matches only on the path text "emulated". Any other external storage path is
    // treated as removable, and getDeviceData then reports its sizes.
    if(absolutePath.contains("emulated")) {
      return true;
    } else {
      return false;
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private static String getStorageTotal(int type) {
    // The system root directory is the fallback for any type other than 5115 or 5116.
    String path = Environment.getRootDirectory().getAbsolutePath();

    // Internal storage
    if(type == 5115) {
      path = "/data"; // TODO: Do all devices have an '/data' mount point ?
    }
    // External storage
    else if(type == 5116) {
      path = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    long total = 0;

    try {
      StatFs stats = new StatFs(path);
      if (CompatUtils.isJellyBeanMr2OrLater()) {
        // Both the block count and the block size are divided by 1024 before multiplying, which
        // gives megabytes with each factor truncated. For example, 2,000,000 blocks of 4096 bytes
        // gives 1953 × 4 = 7812 MB.
        total = ((stats.getBlockCountLong() / 1024) * (stats.getBlockSizeLong() / 1024));
      } else {
        // Before JELLY_BEAN_MR2 only the int-returning StatFs methods exist, so the version check
        // picks which pair is called.
        total = ((stats.getBlockCount() / 1024) * (stats.getBlockSize() / 1024));
      }
    } catch (Exception e) {
    }

    // A path that StatFs cannot read ends up in the empty catch and is reported as "0 MB".
    return Long.toString(total) + " MB";
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private static String getStorageAvailable(int type) {
    String path = Environment.getRootDirectory().getAbsolutePath();

    // Internal storage
    if(type == 5115) {
      path = "/data"; // TODO: Do all devices have an '/data' mount point ?
    }
    // External storage
    else if(type == 5116) {
      Log.d("MOBIHELP", "ext path => " + path);
      // The external path replaces the root fallback only after the log line, so the log shows the
      // root directory.
      path = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    long available = 0;

    try {
      StatFs stats = new StatFs(path);
      if (CompatUtils.isJellyBeanMr2OrLater()) {
        // This uses the same per-factor megabyte arithmetic as getStorageTotal, but with available
        // blocks. For example, 500,000 free blocks of 4096 bytes gives 488 × 4 = 1952 MB.
        available = ((stats.getAvailableBlocksLong() / 1024) * (stats.getBlockSizeLong() / 1024));
      } else {
        available = ((stats.getAvailableBlocks() / 1024) * (stats.getBlockSize() / 1024));
      }
    } catch (Exception e) {
    }

    return Long.toString(available) + " MB";
  }

  public static String normalizeTimestamp(String timestamp) {
    try {
      Time postTime = new Time("UTC");
      // parse3339 converts a time that carries an offset into this UTC Time, and format3339(false)
      // writes it back with the time of day. Any failure, including a null input, returns "".
      postTime.parse3339(timestamp);
      return postTime.format3339(false);
    } catch (Exception e) {
      return "";
    }
  }

  private static String formatTimestamp(long timestampMillis) {
    Time time = new Time();
    time.set(timestampMillis);

    // The strftime pattern gives day of month, abbreviated month name, four-digit year and 12-hour
    // time with seconds and AM/PM. The plain Time constructor uses the device's default time zone.
    String formatString = "%d %b %Y %r";

    return time.format(formatString);
  }

  public static int countUnreadNotes(TicketStore ticketStore, AppConfig appConfig) {
    if(ticketStore == null)
      return 0;

    int unreadCount = 0;
    Cursor cursor = ticketStore.queryUnreadCount();

    if(cursor != null){
      // The first column of every returned row is summed, so a query that yields one row per
      // ticket gives the overall total.
      while(cursor.moveToNext()){
        unreadCount+= cursor.getInt(0);
      }
      cursor.close();
      // The total is saved to the config only when a cursor was returned; a null cursor returns 0
      // and leaves the stored count unchanged.
      if(appConfig != null)
        appConfig.setUnreadCount(unreadCount);
    }

    return unreadCount;
  }

  /**
   * Config is cleared first, then the cache database.
   */
  public static void clearAll(Context context, AppConfig config) {
    if(config != null) {
      config.clearAll();
    }

    // The cache database is cleared even when config is null.
    CacheDatabase cacheDB = new CacheDatabase(context);
    cacheDB.clearAll();
  }

  /**
   * Only user keys and the cache database are cleared.
   */
  public static void clearUserData(Context context, AppConfig config) {
    if(config != null) {
      config.clearUserKeys();
    }

    CacheDatabase cacheDB = new CacheDatabase(context);
    cacheDB.clearAll();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public static int getDisplayWidth(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int width;
    // Display.getSize exists only from HONEYCOMB_MR2, so older devices fall back to the deprecated
    // getter. getDisplayHeight uses the same split.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      Point size = new Point();
      display.getSize(size);
      width = size.x;
    } else {
      width = display.getWidth();  // Deprecated
    }

    return width;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public static int getDisplayHeight(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int height;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      Point size = new Point();
      display.getSize(size);
      height = size.y;
    } else {
      height = display.getHeight();  // Deprecated
    }

    return height;
  }

  public static long getCacheLimit(Context context) {
    if(context == null) {
      // A null context returns -1, which is distinct from any real limit.
      return -1;
    }
    long cacheLimit = 0;
    long oneMb = 1024 * 1024;

    // Slow mobile links get 6 × 1,048,576 = 6,291,456 bytes, and all other cases get 12,582,912
    // bytes.
    if(isOnSlowMobileNetwork(context)) {
      cacheLimit = 6 * oneMb;
    }
    else {
      cacheLimit = 12 * oneMb;
    }

    return cacheLimit;
  }

  public static List getDeviceAccounts(Context context) {
    List accounts = new ArrayList();
    // Without GET_ACCOUNTS granted, an empty list is returned, and AccountManager is not touched.
    if(context.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED) {
      AccountManager accMgr = AccountManager.get(context);
      Account[] deviceAccounts = accMgr.getAccounts();

      for (Account account : deviceAccounts) {
        String accountName = account.name;
        // Only account names that match the email pattern are kept, each once, in the order the
        // accounts are listed.
        if (!accountName.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(accountName).matches()) {
          if (!accounts.contains(accountName))
            accounts.add(accountName);
        }
      }
    }

    return accounts;
  }

  public static String readStream(InputStream istream, Charset charset) throws IOException {
    final int STREAM_BUFFER_SIZE = 1024*8;
    char[] buffer = new char[STREAM_BUFFER_SIZE];
    StringBuilder responseBuffer = new StringBuilder();

    // A null stream gives an empty string. The stream is not closed here, so closing it stays with
    // the caller.
    if(istream != null) {
      int bytesRead = 0;
      InputStreamReader reader = new InputStreamReader(istream, charset);
      // read returns the number of chars put in the buffer, so only that many are appended. The
      // loop ends at -1, which marks end of stream.
      while(-1 != (bytesRead = reader.read(buffer))) {
        responseBuffer.append(buffer, 0, bytesRead);
      }
    }

    return responseBuffer.toString();
  }

  public static List jsonArrayToList(JSONArray array) {
    List items = new ArrayList();
    if(array == null || array.length() == 0)
      return items;

    int len = array.length();
    for(int i = 0; i < len; i++) {
      try {
        // getString coerces non-string values to text, and any element it rejects is skipped, so
        // the list can be shorter than the array.
        items.add(array.getString(i));
      } catch (JSONException e) {
      }
    }

    return items;
  }

  public static void logDebug(String message)
  {
    // Messages are dropped unless the DEBUG flag on Charsets is true.
    if(!Charsets.DEBUG)
    {
      return;
    }
    Log.d("MOBIHELP", message);
  }

}
