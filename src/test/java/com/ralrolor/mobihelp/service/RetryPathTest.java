package com.ralrolor.mobihelp.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrolor.mobihelp.TestHost;
import com.ralrolor.mobihelp.cache.RetryMessageStore;
import com.ralrolor.mobihelp.receiver.ConnectivityReceiver;
import com.ralrolor.mobihelp.service.request.FileAttachment;
import com.ralrolor.mobihelp.service.request.ReconnectRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A request that fails for want of network is stored in retry_messages and sent again once the
 * connection is back.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryPathTest {

  @Test
  public void offlineRequestIsStoredAndReplayedOnReconnect() {
    Application app = TestHost.app();
    ConnectivityManager connectivity =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);

    // A reply to a ticket, as ConversationSendClickListener builds it
    FileAttachment reply = new FileAttachment();
    reply.setTicketId("42");
    reply.setText("Still broken");
    reply.setNoteId("3");
    MessageStore.enqueue(app, reply);
    assertEquals(1, TestHost.runServices());

    RetryMessageStore retryStore = new RetryMessageStore(app);
    Cursor stored = retryStore.queryAll();
    assertEquals(1, stored.getCount());
    stored.moveToFirst();
    assertEquals("FileAttachment", stored.getString(stored.getColumnIndex("message_name")));
    stored.close();

    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    Intent reconnect = shadowOf(app).getNextStartedService();
    assertTrue(MessageStore.getObject(reconnect.getStringExtra("MobihelpServiceRequest"))
        instanceof ReconnectRequest);
    Robolectric.buildIntentService(MobihelpService.class, reconnect).create().handleIntent();

    Intent replay = shadowOf(app).getNextStartedService();
    FileAttachment replayed = (FileAttachment) MessageStore.getObject(
        replay.getStringExtra("MobihelpServiceRequest"));
    assertEquals("42", replayed.getTicketId());
    assertEquals("Still broken", replayed.getText());
    assertEquals("3", replayed.getNoteId());
    Cursor left = retryStore.queryAll();
    assertEquals(0, left.getCount());
    left.close();
  }
}
