package com.ralrolor.mobihelp.config;

import android.util.Log;

import com.ralrolor.mobihelp.exception.MobihelpException;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A server answer, parsed as soon as it is built: the stream is closed right after. Errors come as
 * a JSON object carrying a non-zero "status_code" (20 account suspended, 30 app deleted, 50 invalid
 * app credentials) or an "errors" member.
 */
public class ApiResponse {

  private InputStream stream;
  private String text;
  private Object json;
  private boolean parsed;

  /**
   * No answer at all; never valid.
   */
  public ApiResponse() {
    parsed = true;
  }

  public ApiResponse(InputStream stream) {
    this.stream = stream;
    parse();
  }

  public ApiResponse(String text) {
    this.text = text;
    parse();
  }

  /**
   * Reads the body once; later calls do nothing.
   */
  public void parse() {
    if (parsed) {
      return;
    }
    parsed = true;
    if (stream != null) {
      json = new JsonStreamParser(stream).getParsedValue();
    } else if (text != null) {
      try {
        json = new JSONTokener(text).nextValue();
      } catch (JSONException e) {
        Log.e("MOBIHELP", "Exception occured", e);
      }
    }
  }

  public boolean isValid() {
    return isObject() || isArray();
  }

  public boolean isObject() {
    return json instanceof JSONObject;
  }

  public boolean isArray() {
    return json instanceof JSONArray;
  }

  public JSONObject getJsonObject() {
    return isObject() ? (JSONObject) json : null;
  }

  public JSONArray getJsonArray() {
    return isArray() ? (JSONArray) json : null;
  }

  public JSONObject getJson() {
    return getJsonObject();
  }

  private int getStatusCode() {
    return isObject() ? getJsonObject().optInt("status_code", 0) : 0;
  }

  public boolean hasError() {
    return isObject() && (getStatusCode() != 0 || getJsonObject().has("errors")
        || getJsonObject().has("error"));
  }

  public boolean isSuccess() {
    return isValid() && !hasError();
  }

  public boolean isConfigInvalid() {
    return getStatusCode() == 50;
  }

  /**
   * Throws for the codes that disable the library; any other answer, valid or not, passes.
   */
  public void processStatus() {
    switch (getStatusCode()) {
      case 20:
        throw new MobihelpException(ServerErrorCode.ACCOUNT_SUSPENDED);
      case 30:
        throw new MobihelpException(ServerErrorCode.APP_DELETED);
      case 50:
        throw new MobihelpException(ServerErrorCode.INVALID_APP_CREDENTIALS);
      default:
        break;
    }
  }
}
