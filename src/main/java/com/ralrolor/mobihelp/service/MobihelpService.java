/*
 * Processes queued requests on the IntentService worker thread. Each intent carries request JSON
 * that MessageStore decodes into a ServiceRequest; BaseHandler.create then picks a handler, which
 * is initialized and then asked to handle it. A RetryException saves the request to
 * RetryMessageStore, and a MobihelpException may flag the app in AppConfig before a
 * disabled-section broadcast. onCreate configures the shared ApiClient first. fetchUnreadUpdates
 * runs a SendEventAction on the caller's thread instead and reports through CallbackExecutor.
 */
package com.ralrolor.mobihelp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.MobihelpCallbackStatus;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.UnreadUpdatesCallback;
import com.ralrolor.mobihelp.cache.RetryMessageStore;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.ActionLauncher;
import com.ralrolor.mobihelp.config.ApiClient;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.CallbackExecutor;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.config.ServerErrorCode;
import com.ralrolor.mobihelp.serialization.JsonMappingException;
import com.ralrolor.mobihelp.serialization.JsonTypeRegistry;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.action.BaseHandler;
import com.ralrolor.mobihelp.service.action.MessageHandler;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.service.request.SendEventAction;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

public class MobihelpService extends IntentService {
	/**
	 * Set in onCreate, which the service lifecycle runs before onHandleIntent, and passed to every
	 * handler.
	 */
	private AppConfig settings;
	/**
	 * Static flag that this class only stores; it is written through setInitialized and read
	 * through isInitialized.
	 */
	private static boolean initialized= false;
	/**
	 * A constructor is required, and must call the super {@code IntentService(String)} constructor with a name for the worker thread.
	 */
	public MobihelpService() {
		super("MobihelpService");
	}
	
	public static boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		ServiceRequest request = null;
		try {
			// A decode failure throws JsonMappingException, caught by the outer block, so such a
			// request is never retried.
			request = parseRequest(intent);
			
			try {
				if (! (request == null)) {
					MessageHandler messageHandler = BaseHandler.create(this,
							intent, request, settings);
					// When no handler is created, the intent is dropped without a log.
					if (messageHandler != null) {
						messageHandler.initialize();
						messageHandler.handle(request);
					} 
				}
			} catch (RetryException e) {
				 // Catches RetryException from either initialize or handle.
				 enqueueRetry(request);
			} catch (MobihelpException e) {

					// Only the suspended and deleted codes change stored settings; every
					// MobihelpException, whatever its code, still ends in the broadcast and the
					// error log.
					if (e.getErrorCode() == 
							ServerErrorCode.ACCOUNT_SUSPENDED) {
						settings.setAccountSuspended(true);
						Log.w("MOBIHELP",ServerErrorCode.ACCOUNT_SUSPENDED.getMessage());
					} else if (e.getErrorCode() == 
							ServerErrorCode.APP_DELETED) {
						settings.setAppStatusDeleted(true);
						Log.w("MOBIHELP",ServerErrorCode.APP_DELETED.getMessage());
					}  else if (e.getErrorCode() == 
							ServerErrorCode.INVALID_APP_CREDENTIALS) {
						Log.w("MOBIHELP",ServerErrorCode.INVALID_APP_CREDENTIALS.getMessage());
					}

				ActionLauncher
						.sendBroadcastFromResource(this, "com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction", 
								R.string.mobihelp_error_support_section_disabled);
				
				Log.e("MOBIHELP", "Mobihelp App is invalid : ", e);
				
			} 
		} catch (JsonMappingException e) {
			Log.e("MOBIHELP", "Json parser exception : ", e);
		} catch (Exception e) {
			// Catches everything else, including a NullPointerException from an intent without
			// extras or a ClassCastException from a non-request object.
			Log.e("MOBIHELP", "Unhandled Exception processing Request", e);
		} 

	}

	private void enqueueRetry(ServiceRequest request) {
		RetryMessageStore retryStore = new RetryMessageStore(this);
		Class requestClass = request.getClass();
		// When toJsonString returns null, nothing is stored. The type is null for a class without
		// JsonType, and the insert result is only logged.
		String message = MessageStore.toJsonString(request);
		String type = JsonTypeRegistry.getJsonName(requestClass);
		if (message != null) {
			Log.d("MOBIHELP", "Added Message to retry " + requestClass.getName());
			int result = retryStore.insertRetryMessage(message, type);
			Log.d("MOBIHELP","Message result = " + result);
		} else {
			Log.d("MOBIHELP", "Failed Adding Message to retry " + requestClass.getName());
		}
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		settings = new AppConfig(this);
		// ApiClient.INSTANCE is shared, so this runs on each service creation; it is configured
		// only when an app id is stored, and the API key only when one is stored.
		if (!settings.getAppId().isEmpty()) {
			ApiClient apiClient = ApiClient.INSTANCE;
			apiClient.setAppId(settings.getAppId());
			apiClient.setAppSecret(settings.getAppSecret());
			apiClient.setHost(settings.getDomain());
			if (!settings.getApiKey().isEmpty()) {
				apiClient.setApiKey(settings.getApiKey());
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handles the request on the caller's thread, not through the service queue. Checks run in
	 * order: unavailable app, no tickets, then network. If handling throws, the callback gets the
	 * stored count, as when offline.
	 */
	public static void fetchUnreadUpdates(final Context context,final AppConfig settings,
			UnreadUpdatesCallback callback) {
		SendEventAction request = new SendEventAction();
		request.setRefreshInterval(120000L);
		// An empty intent carries no extras; it only fills the handler factory's parameter.
		Intent intent = new Intent();
		if(settings.isUnavailable()) {
			notifyCallback(callback, MobihelpCallbackStatus.STATUS_INVALID_APP,
					0);
			return;
		}
		
		if (!settings.hasTickets()) {
			notifyCallback(callback, MobihelpCallbackStatus.STATUS_NO_TICKETS_CREATED,
					0);
			return;
		}
		
		if (MobihelpUtils.isNetworkConnected(context, false)) {

			try {
				MessageHandler messageHandler = BaseHandler.create(context,
						intent, request, settings);

					messageHandler.initialize();
					messageHandler.handle(request);
				// Counted from TicketStore after handle, so it reflects whatever the handler
				// stored.
				int unreadCount = getUnreadCount(context,settings);
				notifyCallback(callback, MobihelpCallbackStatus.STATUS_SUCCESS,
						unreadCount);
			} catch (Exception e) {
				Log.e("MOBIHELP", "Exception occured", e);
				// Any exception reports the no-network status with the count already kept in
				// settings.
				notifyCallback(callback, MobihelpCallbackStatus.STATUS_NO_NETWORK_CONNECTION,
						settings.getUnreadCount());
			}
		} else {
			int unreadCount = 0;
			if (settings != null) {
				unreadCount = settings.getUnreadCount();
			}
			notifyCallback(callback, MobihelpCallbackStatus.STATUS_NO_NETWORK_CONNECTION,
					unreadCount);
		}
	}
	
	private static void notifyCallback(
			final UnreadUpdatesCallback callback,
			MobihelpCallbackStatus status,
			int unreadCount) {
		// A null callback means nothing is reported; otherwise the result runs through
		// CallbackExecutor.
		if (callback != null) {
			new CallbackExecutor().execute(
					new UnreadUpdatesNotifier(callback, status, unreadCount));
		}
	}
	
	private static int getUnreadCount(Context context,AppConfig settings) {
		return MobihelpUtils.countUnreadNotes(new TicketStore(context), settings);
	}
	
	public static void setInitialized(boolean initialized) {
		MobihelpService.initialized = initialized;
	}
	
	private ServiceRequest parseRequest(Intent intent) throws JsonMappingException {
		// Create the Service Request from the JSON carried in the intent extras
		// The intent must carry the request JSON under "MobihelpServiceRequest". Intents without
		// extras throw here.
		String requestJson = intent.getExtras().getString("MobihelpServiceRequest");
		// The cast fails for an object that is not a ServiceRequest, and that ClassCastException
		// reaches onHandleIntent's general catch.
		return (ServiceRequest) MessageStore.getObject(requestJson);
	}
}
