/*
 * Calls two registration endpoints and records their results in AppConfig.
 * authenticate(SetupRequest) stores the app credentials and then calls register(), which POSTs the
 * device details and, on success, sets CONFIG_REGISTERED and returns the server's config.
 * authenticate(name, email) registers the user and stores the API key that isAuthenticated later
 * checks, and reset() clears the user state before running register() again. Every network call
 * goes through the shared ApiClient.INSTANCE, which is also handed the user's API key.
 */
package com.ralrolor.mobihelp.service.helper;

import android.content.Context;
import android.text.TextUtils;

import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.ApiRequest;
import com.ralrolor.mobihelp.config.ApiResponse;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.HttpMethod;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.SetupRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the app (device) and the user with the help desk and keeps what that yields in
 * AppConfig: the app's credentials and server config, and the user's API key.
 */
public class Authenticator {

  /**
   * Each pair is a device_info parameter name and the matching key in MobihelpUtils.getDeviceData;
   * only the last pair differs, so sdk_version is sent from mobihelp_sdk_version. A key missing
   * from the device data is sent as an empty string by optString.
   */
  private static final String[][] DEVICE_FIELDS = {
      {"app_name", "app_name"}, {"app_version", "app_version"}, {"os", "os"},
      {"os_version", "os_version"}, {"device_make", "device_make"},
      {"device_model", "device_model"}, {"sdk_version", "mobihelp_sdk_version"}};

  private final Context context;
  private final AppConfig config;

  public Authenticator(Context context, AppConfig config) {
    this.context = context;
    this.config = config;
  }

  /**
   * A user API key is stored.
   */
  public boolean isAuthenticated() {
    return !config.getApiKey().isEmpty();
  }

  /**
   * Stores the request's domain and app credentials and registers the device, which also fetches
   * the server's config; it is merged into the request's config, which the setup then stores. A
   * device already registered for the same app stays authenticated when no answer comes. A
   * MobihelpException (suspended, deleted, bad credentials) passes through.
   */
  public boolean authenticate(SetupRequest request) {
    // This must be computed before the credentials below are overwritten, because afterwards the
    // stored values would always equal the request's. It is true only when a registration had
    // succeeded for this same domain, app id and secret.
    boolean registered = config.getBoolean("CONFIG_REGISTERED")
        && config.getDomain().equals(request.getDomain())
        && config.getAppId().equals(request.getAppId())
        && config.getAppSecret().equals(request.getAppSecret());
    config.setString("CONFIG_DOMAIN", request.getDomain());
    config.setString("CONFIG_APP_ID", request.getAppId());
    config.setString("CONFIG_APP_SECRET", request.getAppSecret());
    JSONObject serverConfig = register();
    // When registration fails, a device registered before with the same credentials still counts
    // as set up, and one whose credentials changed does not.
    if (serverConfig == null) {
      return registered;
    }
    // Server values overwrite request values under the same key; for example, a server
    // CONFIG_HIDE_FOOTER replaces the one copied from MobihelpConfig.
    for (Iterator iter = serverConfig.keys(); iter.hasNext(); ) {
      String key = (String) iter.next();
      try {
        request.getConfig().put(key, serverConfig.get(key));
      } catch (JSONException e) {
        // keys() only yields present members
      }
    }
    return true;
  }

  /**
   * Registers the user. Returns 0 on success, the server's 20, 30 or 50, or -1 for any other
   * failure. Empty name or email fall back to the stored ones.
   */
  public int authenticate(String name, String email) {
    if (TextUtils.isEmpty(name)) {
      name = config.getUserName();
    }
    if (TextUtils.isEmpty(email)) {
      email = config.getUserEmail();
    }
    ApiRequest request = new ApiRequest("mobihelp/users/register?format=json&pt=android&sv=1.5.5");
    request.addAppAuth();
    request.addQueryParam("user[name]", name);
    request.addQueryParam("user[email]", email);
    request.addQueryParam("user[external_id]", config.getDeviceId());
    ApiResponse response = ApiClient.INSTANCE.execute(request, HttpMethod.POST);
    if (!response.isObject()) {
      return -1;
    }
    JSONObject body = response.getJsonObject();
    // A body without status_code reads as 0 and is then judged by its api_key alone.
    int status = body.optInt("status_code", 0);
    // These three server codes go back to the caller unchanged, before any key is looked at, and
    // nothing is stored.
    if (status == 20 || status == 30 || status == 50) {
      return status;
    }
    JSONObject user = body.optJSONObject("user");
    String apiKey = user == null ? "" : user.optString("api_key");
    // Any other non-zero status, for example 40, or a success without a usable key gives -1 and
    // leaves the stored user untouched.
    if (status != 0 || apiKey.isEmpty()) {
      return -1;
    }
    // The key is stored and handed to ApiClient only after every check has passed, so a failed
    // call never replaces an earlier key.
    config.setString("CONFIG_API_KEY", apiKey);
    config.setBoolean("CONFIG_USER_REGISTERED", true);
    config.setUserName(name);
    config.setUserEmail(email);
    ApiClient.INSTANCE.setApiKey(apiKey);
    return 0;
  }

  /**
   * Drops the user's keys and registers the app again with the stored credentials, storing the
   * server's config directly.
   */
  public void reset() {
    // CONFIG_REGISTERED is cleared before register(), which sets it again only on success, so a
    // failed re-registration leaves the app marked unregistered.
    config.clearUserKeys();
    config.setBoolean("CONFIG_REGISTERED", false);
    ApiClient.INSTANCE.setApiKey(null);
    JSONObject serverConfig = register();
    if (serverConfig == null) {
      return;
    }
    for (Iterator iter = serverConfig.keys(); iter.hasNext(); ) {
      String key = (String) iter.next();
      // Every value is stored as text through String.valueOf; for example, a boolean true becomes
      // "true" and a JSON null becomes "null".
      config.setString(key, String.valueOf(serverConfig.opt(key)));
    }
  }

  /**
   * POSTs this device to the app's registration. Returns the server's config (possibly empty),
   * or null when the registration failed.
   */
  private JSONObject register() {
    ApiRequest request = new ApiRequest("mobihelp/devices/register?format=json&pt=android&sv=1.5.5");
    request.addAppAuth();
    request.addQueryParam("device_info[device_uuid]", config.getDeviceId());
    JSONObject deviceData = MobihelpUtils.getDeviceData(context);
    for (String[] field : DEVICE_FIELDS) {
      request.addQueryParam("device_info[" + field[0] + "]", deviceData.optString(field[1]));
    }
    ApiResponse response = ApiClient.INSTANCE.execute(request, HttpMethod.POST);
    // This runs before any check, so an exception it throws leaves register() with
    // CONFIG_REGISTERED unchanged.
    response.processStatus();
    // Any one of these is a failure: a non-success HTTP result, a body that is not a JSON object,
    // or a success member that is missing or false.
    if (!response.isSuccess() || !response.isObject()
        || !response.getJsonObject().optBoolean("success")) {
      return null;
    }
    config.setBoolean("CONFIG_REGISTERED", true);
    JSONObject serverConfig = response.getJsonObject().optJSONObject("config");
    // A success without config yields an empty object rather than null, so callers can tell
    // success from failure.
    return serverConfig == null ? new JSONObject() : serverConfig;
  }
}
