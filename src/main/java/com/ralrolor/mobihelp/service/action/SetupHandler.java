/*
 * Points the shared API client at a help domain and app credentials, authenticates, copies the
 * server-supplied config into preferences, and then queues follow-up work. The service stays
 * marked uninitialized during setup and is marked initialized afterwards even if authentication
 * fails; in that case a ResetRequest is also queued. It then queues a solutions prefetch when the
 * preference asks for one, queues a ReconnectRequest to replay stored retries, and schedules a
 * delayed event 300000 ms (five minutes) ahead.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.helper.Authenticator;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.service.request.ReconnectRequest;
import com.ralrolor.mobihelp.service.request.ResetRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SetupRequest;
import com.ralrolor.mobihelp.service.request.SolutionsRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  @Override
  public void handle(ServiceRequest message) {
    MobihelpService.setInitialized(false);
    
    SetupRequest setupRequest = (SetupRequest) message;
    
    // ApiClient.INSTANCE is shared, so these values apply to every later request from any handler.
    ApiClient.INSTANCE.setHost(setupRequest.getDomain());
    ApiClient.INSTANCE.setAppId(setupRequest.getAppId());
    ApiClient.INSTANCE.setAppSecret(setupRequest.getAppSecret());
    
    Authenticator authenticator = new Authenticator(getContext(), getPreferences());
    boolean authenticated = authenticator.authenticate(setupRequest);
    if (!authenticated) {
      MessageStore.enqueue(getContext(), new ResetRequest());
    }
    // Runs before MobihelpUtils.applyConfig, so that call reads preferences that already hold the
    // new values.
    applyConfig(setupRequest.getConfig());
    MobihelpUtils.applyConfig(getPreferences());
    MobihelpService.setInitialized(true);
    
    if (getPreferences().getPrefetchSolutions()) {
      MessageStore.enqueue(getContext(), new SolutionsRequest());
    }
    MessageStore.enqueue(getContext(), new ReconnectRequest());
    MobihelpUtils.sendEventWithDelay(getContext(), 300000L);
  }

  private void applyConfig(JSONObject configObj) {
    AppConfig config = getPreferences();
    // Every value is stored as a string. For example, true becomes "true" and a nested object
    // becomes its JSON text. A key whose value cannot be read is logged and skipped, and the other
    // keys are still copied.
    for (Iterator iter = configObj.keys(); iter.hasNext(); ) {
      String key = (String) iter.next();
      try {
        config.setString(key, String.valueOf(configObj.get(key)));
      } catch (JSONException e) {
        Log.e("MOBIHELP", "Exception occured", e);
      }
    }
  }
}
