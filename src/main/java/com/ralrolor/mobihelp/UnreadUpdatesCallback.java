package com.ralrolor.mobihelp;

/**
 * Receives the result of Mobihelp.getUnreadCountAsync on the main thread.
 */
public interface UnreadUpdatesCallback {

  void onResult(MobihelpCallbackStatus status, int unreadCount);
}
