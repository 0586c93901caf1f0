package com.ralrolor.mobihelp;

/**
 * Outcome passed to UnreadUpdatesCallback.
 */
public enum MobihelpCallbackStatus {
  STATUS_SUCCESS, STATUS_INVALID_APP, STATUS_NO_TICKETS_CREATED, STATUS_NO_NETWORK_CONNECTION
}
