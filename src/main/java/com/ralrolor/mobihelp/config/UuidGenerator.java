package com.ralrolor.mobihelp.config;

import java.util.UUID;

public class UuidGenerator {

  /**
   * The same ANDROID_ID always gives the same UUID. A null or empty id throws, so the caller falls
   * back to a random one.
   */
  public static UUID generateUuid(String androidId) {
    if (androidId == null || androidId.isEmpty()) {
      throw new IllegalArgumentException("No ANDROID_ID to derive the device id from");
    }
    return UUID.nameUUIDFromBytes(androidId.getBytes(Charsets.DEFAULT_CHARSET));
  }
}
