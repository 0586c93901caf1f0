/*
 * Wraps a ServiceRequest in an Intent for MobihelpService. enqueue serialises the request through
 * toJsonString into one string extra, and getObject rebuilds an object from that same JSON text.
 * Each call uses a new JsonMapper, so no mapper state is shared between calls.
 */
package com.ralrolor.mobihelp.service.store;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.serialization.JsonMapper;
import com.ralrolor.mobihelp.serialization.JsonMappingException;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Hands requests to MobihelpService as JSON text under the extra "MobihelpServiceRequest", and
 * turns such text back into objects.
 */
public class MessageStore {

  /**
   * Serialises the request into an Intent for MobihelpService and starts the service.
   */
  public static void enqueue(Context context, ServiceRequest request) {
    Intent intent = new Intent(context, MobihelpService.class);
    // toJsonString returns null on a mapping failure, so this extra may be null; the service is
    // started either way.
    intent.putExtra("MobihelpServiceRequest", toJsonString(request));
    context.startService(intent);
  }

  /**
   * Returns null when the object cannot be serialised.
   */
  public static String toJsonString(Object object) {
    try {
      // The mapper builds a JSON tree, and toString turns it into the text that travels in the
      // Intent.
      return new JsonMapper().toJson(object).toString();
    } catch (JsonMappingException e) {
      Log.e("MOBIHELP", "Exception occured", e);
      return null;
    }
  }

  /**
   * Rebuilds the object a JSON text names; an unknown or malformed text throws
   * JsonMappingException.
   */
  public static Object getObject(String json) {
    return new JsonMapper().fromJsonString(json);
  }

  /**
   * Uses the same JSON encoding as enqueue, for any object under any key; a failed mapping stores
   * a null string.
   */
  public static void putExtra(Intent intent, String key, Object object) {
    intent.putExtra(key, toJsonString(object));
  }
}
