package com.ralrolor.mobihelp.config;

import java.util.ArrayList;

/**
 * Permissions the library cannot work without.
 */
public class PermissionList extends ArrayList<String> {

  public PermissionList() {
    add("android.permission.INTERNET");
    add("android.permission.ACCESS_NETWORK_STATE");
  }
}
