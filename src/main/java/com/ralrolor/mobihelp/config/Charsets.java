package com.ralrolor.mobihelp.config;

import java.nio.charset.Charset;

public class Charsets {

  public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

  // MobihelpUtils.logDebug writes only when this is set.
  public static final boolean DEBUG = false;
}
