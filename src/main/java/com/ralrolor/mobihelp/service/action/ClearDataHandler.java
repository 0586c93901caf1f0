/*
 * Clears one kind of stored data chosen by the request's type code: 200 clears user data, 201
 * clears breadcrumbs and 202 clears custom data. Any other code is ignored without a log or an
 * error.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.config.SessionManager;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

public class ClearDataHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  @Override
  public void handle(ServiceRequest message) {
    int code = ((ClearDataRequest)message).getType();
    switch(code) {
      case 200 :
        MobihelpUtils.clearUserData(getContext(), getPreferences());
        Log.d("MOBIHELP", "Cleared User Data");
        break;
      case 201 :
        SessionManager.getInstance(getContext()).clearBreadcrumbs();
        Log.d("MOBIHELP", "Cleared Breadcrumbs");
        break;
      case 202 :
        SessionManager.getInstance(getContext()).clearCustomData(getPreferences());
        Log.d("MOBIHELP", "Cleared CustomData");
        break;
    }
  }
}
