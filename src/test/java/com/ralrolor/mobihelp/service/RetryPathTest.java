/*
 * Follows one request through the offline retry path. With no active network, the service stores
 * the enqueued TicketRequest in the retry store instead of sending it. A connectivity broadcast
 * then starts a ReconnectRequest, and handling that re-enqueues the stored request and empties the
 * store. Each service Intent carries its request serialised by MessageStore under the
 * MobihelpServiceRequest extra. The test handles each Intent itself, so the steps happen in a
 * fixed order. The last step shows the replayed request creating the ticket on the HelpDeskServer
 * and in the local TicketStore.
 */
package com.ralrolor.mobihelp.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrolor.mobihelp.TestHost;
import com.ralrolor.mobihelp.cache.CacheDatabase;
import com.ralrolor.mobihelp.cache.RetryMessageStore;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.receiver.ConnectivityReceiver;
import com.ralrolor.mobihelp.service.request.ReconnectRequest;
import com.ralrolor.mobihelp.service.request.TicketRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.stub.HelpDeskServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A request that fails for want of network is stored in retry_messages and sent again once the
 * connection is back, this time reaching the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryPathTest {
  private HelpDeskServer server;

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void offlineRequestIsStoredAndReplayedOnReconnect() throws Exception {
    Application app = TestHost.app();
    // AppConfig and the cache database persist across tests, so both are cleared before the server
    // starts and init registers.
    new AppConfig(app).clearAll();
    new CacheDatabase(app).clearAll();
    server = TestHost.startServer();
    TestHost.init(server);
    ConnectivityManager connectivity =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network info the service sees no connection, so the next request cannot be
    // sent.
    shadowOf(connectivity).setActiveNetworkInfo(null);

    // Feedback sent offline, as FeedbackActivity sends it
    TicketRequest feedback = new TicketRequest();
    feedback.setUsername("Ann Lee");
    feedback.setEmail("ann@example.com");
    feedback.setSubject("Crash on start");
    feedback.setDescription("The app closes at once.");
    MessageStore.enqueue(app, feedback);
    // runServices reports one handled Intent: the ticket request, which is written to the retry
    // store instead of being posted.
    assertEquals(1, TestHost.runServices());

    RetryMessageStore retryStore = new RetryMessageStore(app);
    Cursor stored = retryStore.queryAll();
    assertEquals(1, stored.getCount());
    stored.moveToFirst();
    // The stored row is tagged with the request class's simple name, and the replay below comes
    // back as a TicketRequest.
    assertEquals("TicketRequest", stored.getString(stored.getColumnIndex("message_name")));
    stored.close();

    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    // The receiver is called directly once a connected Wi-Fi network is set. It responds by
    // starting the service with a ReconnectRequest.
    new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    Intent reconnect = shadowOf(app).getNextStartedService();
    assertTrue(MessageStore.getObject(reconnect.getStringExtra("MobihelpServiceRequest"))
        instanceof ReconnectRequest);
    // Handling the reconnect starts a new service Intent for the stored request and removes the
    // row. Both effects are checked before the replay itself is handled.
    Robolectric.buildIntentService(MobihelpService.class, reconnect).create().handleIntent();

    Intent replay = shadowOf(app).getNextStartedService();
    TicketRequest replayed = (TicketRequest) MessageStore.getObject(
        replay.getStringExtra("MobihelpServiceRequest"));
    assertEquals("Crash on start", replayed.getSubject());
    assertEquals("The app closes at once.", replayed.getDescription());
    Cursor left = retryStore.queryAll();
    assertEquals(0, left.getCount());
    left.close();
    // Delivered, it creates the ticket
    Robolectric.buildIntentService(MobihelpService.class, replay).create().handleIntent();
    // The server held no tickets before, so index 0 is the replayed one. Its displayId is also the
    // key the local TicketStore finds it by.
    HelpDeskServer.Ticket ticket = server.getTickets().get(0);
    assertEquals("Crash on start", ticket.subject);
    assertNotNull(new TicketStore(app).getTicket(String.valueOf(ticket.displayId)));
  }
}
