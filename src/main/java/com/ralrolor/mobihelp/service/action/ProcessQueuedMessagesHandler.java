/*
 * Replays requests that were saved for retry. When online, it reads every stored message, turns
 * each back into a ServiceRequest and enqueues it again through MessageStore. When offline, it
 * returns at once and leaves the stored messages in place.
 */
package com.ralrolor.mobihelp.service.action;

import android.database.Cursor;

import com.ralrolor.mobihelp.cache.RetryMessageStore;
import com.ralrolor.mobihelp.service.NoConnectionException;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

public class ProcessQueuedMessagesHandler extends BaseHandler {

  @Override
  public void initialize() {
  }

  @Override
  public void handle(ServiceRequest message) {
    try {
      requireConnection();
    }
    catch (Exception exp) {
      // requireConnection throws NoConnectionException without declaring it
      if (exp instanceof NoConnectionException) {
        return;
      }
      // Any other failure from requireConnection is passed on unchanged.
      throw exp;
    }    
    RetryMessageStore store = new RetryMessageStore(getContext());
    Cursor cursor = store.queryAll();
    try {
      while(cursor.moveToNext()) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        try {
        String requestJson = cursor.getString(cursor.getColumnIndex("message"));
          ServiceRequest request = (ServiceRequest)MessageStore.getObject(requestJson);
          MessageStore.enqueue(getContext(), request);
        }
        finally {
          // The row is deleted in finally, so a message that fails to decode or enqueue is removed
          // rather than replayed on every run. The exception still propagates and ends the loop
          // for the remaining rows.
          store.deleteRetryMessage(id);
        }
      }
    }
    finally {
      // Closes the cursor even when decoding or enqueuing throws.
      cursor.close();
    }
  }
}
