package com.ralrolor.mobihelp.config;

/**
 * HTTP verbs the client sends; name() is passed to HttpURLConnection.setRequestMethod.
 */
public enum HttpMethod {
  GET, POST, PUT
}
