package com.ralrolor.mobihelp.config;

/**
 * Credentials a request carries: the app's id and secret, or the user's API key.
 */
public enum AuthType {
  APP_AUTH, USER_AUTH
}
