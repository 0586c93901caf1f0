/*
 * Routes each service request to a handler class chosen by the request's runtime class name,
 * builds that handler reflectively and gives it the context, intent and preferences it works with.
 * Subclasses also get shared helpers for broadcasting results and checking the network. create
 * looks the name up in a static table filled once when the class loads, and returns null when the
 * request type is not in the table or the handler cannot be built, so callers must check the
 * result. create never calls initialize, and handlers such as CloseTicketHandler set up their
 * stores only there, so a caller must call initialize before handle.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrolor.mobihelp.config.ActionLauncher;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.NoConnectionException;
import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.ArticleVote;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.CloseTicketRequest;
import com.ralrolor.mobihelp.service.request.DeleteFileRequest;
import com.ralrolor.mobihelp.service.request.FileAttachment;
import com.ralrolor.mobihelp.service.request.InitAction;
import com.ralrolor.mobihelp.service.request.ReconnectRequest;
import com.ralrolor.mobihelp.service.request.ResetRequest;
import com.ralrolor.mobihelp.service.request.SendEventAction;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SetTicketStatusRequest;
import com.ralrolor.mobihelp.service.request.SetUserIdRequest;
import com.ralrolor.mobihelp.service.request.SetupRequest;
import com.ralrolor.mobihelp.service.request.SolutionsRequest;
import com.ralrolor.mobihelp.service.request.TicketRequest;
import com.ralrolor.mobihelp.service.request.UserInfoRequest;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHandler implements MessageHandler {
  protected Context context = null;
  private Intent intent = null;
  private AppConfig preferences = null;
  /**
   * Maps a request's fully qualified class name to its handler class. The lookup is an exact
   * string match, so a subclass of a listed request type finds no handler.
   */
  private static Map handlerMap = new HashMap();
  static {
    handlerMap.put(TicketRequest.class.getName(), CreateTicketAction.class);
    handlerMap.put(SendEventAction.class.getName(), TicketListSyncAction.class);
    handlerMap.put(SetupRequest.class.getName(), SetupHandler.class);
    handlerMap.put(ResetRequest.class.getName(), ResetHandler.class);
    handlerMap.put(InitAction.class.getName(), SyncTicketsHandler.class);
    handlerMap.put(FileAttachment.class.getName(), PostNoteHandler.class);
    handlerMap.put(SolutionsRequest.class.getName(), UpdateSolutionsHandler.class);
    handlerMap.put(ReconnectRequest.class.getName(), ProcessQueuedMessagesHandler.class);
    handlerMap.put(SetTicketStatusRequest.class.getName(), SetTicketStatusHandler.class);
    handlerMap.put(CloseTicketRequest.class.getName(), CloseTicketHandler.class);
    handlerMap.put(ClearDataRequest.class.getName(), ClearDataHandler.class);
    handlerMap.put(DeleteFileRequest.class.getName(), DeleteFileHandler.class);
    handlerMap.put(ArticleVote.class.getName(), ArticleVoteAction.class);
    handlerMap.put(AddCustomDataRequest.class.getName(), AddCustomDataHandler.class);
    handlerMap.put(SetUserIdRequest.class.getName(), SetUserIdHandler.class);
    handlerMap.put(UserInfoRequest.class.getName(), UserInfoSaveAction.class);
  }
  
  /**
   * The handler class needs an accessible no-argument constructor; if it has none, the error is
   * logged and null is returned. A null message throws at getClass.
   */
  public static MessageHandler create(Context context, Intent intent, ServiceRequest message, AppConfig preferences) {
    MessageHandler handler = null;
    
    String requestClassName = message.getClass().getName();
    if (handlerMap.containsKey(requestClassName)) {
      Class handlerClass = (Class)handlerMap.get(requestClassName);
      try {
        // Only InstantiationException and IllegalAccessException are caught, so a mapped class
        // that did not extend BaseHandler would fail this cast with an uncaught
        // ClassCastException.
        handler = (BaseHandler)handlerClass.newInstance();
        ((BaseHandler)handler).setContext(context);
        ((BaseHandler)handler).setIntent(intent);
        ((BaseHandler)handler).setPreferences(preferences);
      }
      catch (InstantiationException e) {
        Log.e("MOBIHELP", "Exception occured", e);
      }
      catch (IllegalAccessException e) {
        Log.e("MOBIHELP", "Exception occured", e);
      }
    }
    return handler;
  }
  
  /**
   * Despite the name, this goes out as an error broadcast through ActionLauncher.
   */
  protected void logEventWithData(String action, String label, JSONObject data){
    ActionLauncher.sendErrorBroadcast(getContext(), action, label, data);
  }
  
  protected void logFailure(String action, String label){
    JSONObject data = new JSONObject();
    try {
      // Failures carry extended_status -1 so receivers can tell them apart from events that carry
      // other data.
      data.put("extended_status", -1);
    } catch (JSONException e) {
      //You failed on JSON! Good luck.
    }
    logEventWithData(action, label, data);
  }
  
  /**
   * Sends a success broadcast with null data, unlike logEventWithData, which sends an error one.
   */
  protected void logEventSimple(String action, String label){
    sendEvent(action, label, null);
  }
  
  protected void sendEvent(String action, String label, JSONObject data) {
    ActionLauncher.sendSuccessBroadcast(getContext(), action, label, data);
  }

  protected void setContext(Context context) {
    this.context = context;
  }

  protected Context getContext() {
    return context;
  }

  public void setIntent(Intent intent) {
    this.intent = intent;
  }

  public AppConfig getPreferences() {
    return preferences;
  }

  public void setPreferences(AppConfig preferences) {
    this.preferences = preferences;
  }
  
  protected LocalBroadcastManager getBroadcastManager() {
    // Uses the application context, so the manager is not tied to the handler's own context.
    // setContext must have run first, or getContext returns null.
    return LocalBroadcastManager.getInstance(getContext().getApplicationContext());
  }
  
  /**
   * NoConnectionException is a RetryException, so MobihelpService stores the request for retry
   * when this throws.
   */
  @SneakyThrows
  protected void requireConnection() {
    // @SneakyThrows lets this exception escape without a throws clause. For that reason, callers
    // that want to handle the offline case have to catch Exception and test its type.
    if (!MobihelpUtils.isNetworkConnected(getContext(), false)) {
      throw new NoConnectionException();
    }
  }
}
