/*
 * Walks the conversation screens as a user would, against the HelpDeskServer. Tickets are made
 * through MessageStore. Tests then open the TicketListActivity list and ConversationActivity
 * threads, send image replies through AttachmentHandlerActivity, and pick up agent answers by
 * advancing the clock so the thread polls. AsyncTasks run inline, each test registers anew, and
 * rows are rendered through the list adapters so their views can be read. One test serves
 * attachments over https from a PKCS12 keystore and swaps the JVM's default socket factory, which
 * tearDown restores.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.TestHost;
import com.ralrolor.mobihelp.adapter.ConversationAdapter;
import com.ralrolor.mobihelp.cache.CacheDatabase;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.service.request.TicketRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.stub.HelpDeskServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mobihelp.showConversations as a new user meets it: the ticket list, a ticket's thread and what its
 * bottom bar offers, replies with and without an image, the agent's answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationFlowTest {
  /**
   * Holds the server's https key and certificate; both serveAttachmentsOverHttps and
   * trustStubCertificate open it with the same password.
   */
  private static final String KEY_STORE = "stubs/data/stub-https.p12";
  private HelpDeskServer server;
  /**
   * Captured when the test instance is created, before any test changes it, so tearDown can
   * restore the JVM-wide default.
   */
  private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  private final Application app = TestHost.app();

  @Before
  public void setUp() throws Exception {
    server = TestHost.startServer();
    // A new app process: AppConfig's preferences and the cache database outlive a test's Application.
    new AppConfig(app).clearAll();
    new CacheDatabase(app).clearAll();
    // Runnable::run makes AsyncTask background work run on the thread that executes it, so only
    // the main looper's results need idling.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    TestHost.init(server);
  }

  @After
  public void tearDown() {
    server.stop();
    HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
  }

  @Test
  public void listShowsUnreadCountsThatOpeningClears() throws Exception {
    long id = createTicket("Login fails");
    server.agentReply(id, "Which device?");
    server.agentReply(id, "Any luck?");
    Mobihelp.showConversations(app);
    ActivityController<TicketListActivity> list =
        Robolectric.buildActivity(TicketListActivity.class, nextStarted(TicketListActivity.class)).setup();
    TestHost.runServices();
    TestHost.awaitLoaders();
    // Rendered fresh from the adapter, so it shows the adapter's current data.
    View row = row(list.get(), 0);
    assertEquals("Login fails", text(row, R.id.mobihelp_ticket_listitem_subject));
    // Two agent replies the user has not seen give a counter of 2.
    assertEquals("2", text(row, R.id.mobihelp_ticket_listitem_unread_counter));
    assertEquals(2, Mobihelp.getUnreadCount(app));

    ListView listView = (ListView) list.get().findViewById(R.id.list);
    // The click starts the thread, with the ticket id passed as a string extra.
    listView.performItemClick(row, 0, listView.getItemIdAtPosition(0));
    Intent thread = nextStarted(ConversationActivity.class);
    assertEquals(String.valueOf(id), thread.getStringExtra("ticket_id"));
    Robolectric.buildActivity(ConversationActivity.class, thread).setup();
    // Opening the thread marks its notes read once the service has run, so the count falls to 0.
    TestHost.runServices();
    assertEquals(0, Mobihelp.getUnreadCount(app));
    // Pause and resume lead to a reload; once it is delivered, the row is drawn without the
    // counter.
    list.pause().resume();
    TestHost.awaitLoaders();
    assertEquals(View.GONE, row(list.get(), 0).findViewById(R.id.mobihelp_ticket_listitem_unread_counter)
        .getVisibility());
  }

  @Test
  public void threadShowsBothSidesSendsReplyAndPollsForAnswers() throws Exception {
    long id = createTicket("Crash");
    server.agentReply(id, "Which version?");
    ConversationActivity thread = openThread();
    View agent = row(thread, 0);
    assertEquals("Which version?", text(agent, R.id.mobihelp_conversion_listitem_message));
    // Agent notes sit on the left and the user's notes on the right, read from the wrapper's
    // horizontal gravity.
    assertEquals(Gravity.LEFT, gravity(agent));
    assertFalse(text(agent, R.id.mobihelp_conversion_listitem_status_text).isEmpty());

    // The text is padded; the body stored on the server is expected trimmed.
    thread.replyInput.setText(" Version 2 ");
    thread.findViewById(R.id.mobihelp_conversation_send_button).performClick();
    // Idles so the pending row is added before it is looked up.
    TestHost.idle();
    // The pending note carries the device's time, the others the server's: found by its text
    View mine = row(thread, position(thread, "Version 2"));
    assertEquals(Gravity.RIGHT, gravity(mine));
    String pending = thread.getString(R.string.mobihelp_message_pending);
    assertEquals(pending, text(mine, R.id.mobihelp_conversion_listitem_status_text));
    // Delivers the reply; it becomes note 1, after the agent's note 0.
    TestHost.runServices();
    assertEquals("Version 2", server.findTicket(id).notes.get(1).body);
    // Once the server has accepted the reply, its status shows a time instead of the pending text.
    String time = text(row(thread, position(thread, "Version 2")), R.id.mobihelp_conversion_listitem_status_text);
    assertFalse(time.isEmpty() || time.equals(pending));

    server.agentReply(id, "Fixed in 2.1");
    // Advances the main looper's clock 14 s so that the thread's scheduled poll runs; runServices
    // then delivers the fetch it queues.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    TestHost.runServices();
    // The agent's question, the user's reply and the new answer.
    assertEquals(3, adapter(thread).getCount());
    assertEquals("Fixed in 2.1", text(row(thread, 2), R.id.mobihelp_conversion_listitem_message));
  }

  @Test
  public void imageReplyGoesThroughAttachmentHandlerAndUsersImageIsDownloadedOverHttps() throws Exception {
    InputStream keys = new FileInputStream(KEY_STORE);
    // Attachment links now use https, so the download only works once the server's certificate is
    // trusted.
    server.serveAttachmentsOverHttps(keys, "changeit".toCharArray());
    keys.close();
    trustStubCertificate();
    long id = createTicket("Screen");
    ConversationActivity thread = openThread();

    thread.findViewById(R.id.mobihelp_conversation_attach_button).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(thread).getNextStartedActivityForResult();
    // The picker intent is also the app's next started activity.
    assertEquals(pick.intent, shadowOf(app).getNextStartedActivity());
    Uri png = FeedbackFlowTest.pngUri();
    // Returning a picked image sends the user to the confirm screen, with the image URI as its
    // data.
    shadowOf(thread).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(png));
    Intent confirm = nextStarted(AttachmentHandlerActivity.class);
    assertEquals(png, confirm.getData());
    AttachmentHandlerActivity handler =
        Robolectric.buildActivity(AttachmentHandlerActivity.class, confirm).setup().get();
    // Runs what the handler posted while starting, before the message is typed.
    TestHost.idle();
    handler.messageInput.setText("See this");
    handler.findViewById(R.id.mobihelp_conversation_send_image_view).performClick();
    // Send finishes the confirm screen at once; the upload happens later, in the service.
    assertTrue(handler.isFinishing());
    TestHost.runServices();
    HelpDeskServer.Note sent = server.findTicket(id).notes.get(0);
    assertEquals("See this", sent.body);
    // The uploaded size equals the size of the file the handler kept at attachmentPath.
    assertEquals(new File(handler.attachmentPath).length(), sent.files.get(0).bytes.length);
    assertEquals(View.VISIBLE, row(thread, 0)
        .findViewById(R.id.mobihelp_conversation_listitem_attachment_image).getVisibility());

    // The user's own image that reached the help desk by email comes down over https
    byte[] bytes = Files.readAllBytes(new File(png.getPath()).toPath());
    // A note from the requester rather than an agent, carrying an image attachment.
    server.requesterNote(id, "From my phone", "shot.png", "image/png", bytes);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    TestHost.runServices();
    assertEquals(2, adapter(thread).getCount());
    // getAttachments holds the local path of the downloaded file.
    String downloaded = adapter(thread).getItem(1).getAttachments();
    assertNotNull(downloaded);
    assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(downloaded).toPath())));
    assertEquals(View.VISIBLE, row(thread, 1)
        .findViewById(R.id.mobihelp_conversation_listitem_attachment_image).getVisibility());

    // One the phone cannot decode still shows its row
    server.requesterNote(id, "Old phone", "old.png", "image/png", "not a png".getBytes("UTF-8"));
    // A further clock advance, so that another poll runs after the earlier one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
    TestHost.runServices();
    // An image that cannot be decoded still leaves its row with the message text.
    assertEquals("Old phone", text(row(thread, 2), R.id.mobihelp_conversion_listitem_message));
  }

  @Test
  public void aRowReusedAfterTheReviewRequestDoesNotAskForAReview() throws Exception {
    long id = createTicket("Thanks");
    // The note with source 11 is the one whose tap below opens a view intent; the next note is a
    // plain answer.
    server.agentReply(id, "Review").source = 11;
    server.agentReply(id, "Glad it works");
    ConversationActivity thread = openThread();
    ListView list = (ListView) thread.findViewById(R.id.list);
    // Rendered with no convertView, so the row is built fresh.
    View review = list.getAdapter().getView(position(thread, "Review"), null, list);
    review.findViewById(R.id.mobihelp_conversion_listitem_message).performClick();
    assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    // The review row is passed back as convertView, as ListView does when it recycles rows; the
    // reused row must not keep the review click.
    View reused = list.getAdapter().getView(position(thread, "Glad it works"), review, list);
    reused.findViewById(R.id.mobihelp_conversion_listitem_message).performClick();
    // No activity starts from the reused row.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void resolvedOffersCloseAndReplyClosedOffersNewConversation() throws Exception {
    long id = createTicket("Billing");
    server.agentReply(id, "Refunded");
    // With this status, the thread opens showing the resolved group.
    server.setTicketStatus(id, 4);
    ConversationActivity thread = openThread();
    assertShown(thread, R.id.mobihelp_conversation_resolved_group);
    // Reply switches the bottom bar to the reply group in place.
    thread.findViewById(R.id.mobihelp_conversation_reply_button).performClick();
    assertShown(thread, R.id.mobihelp_conversation_reply_group);

    // A new thread shows the resolved bar again, because replying did not change the status.
    thread = openThread();
    assertShown(thread, R.id.mobihelp_conversation_resolved_group);
    thread.findViewById(R.id.mobihelp_conversation_close_button).performClick();
    assertTrue(thread.isFinishing());
    TestHost.runServices();
    // Close sends the status change through the service, after which the server holds 5.
    assertEquals(5, server.findTicket(id).status);

    thread = openThread();
    assertShown(thread, R.id.mobihelp_conversation_closed_group);
    // From a closed thread, the new-conversation button opens the feedback form and finishes the
    // thread.
    thread.findViewById(R.id.mobihelp_conversation_new_button).performClick();
    nextStarted(FeedbackActivity.class);
    assertTrue(thread.isFinishing());
  }

  /** A ticket as FeedbackActivity sends it; returns its id on the server. */
  private long createTicket(String subject) {
    TicketRequest request = new TicketRequest();
    request.setUsername("Ann Lee");
    request.setEmail("ann@example.com");
    request.setSubject(subject);
    request.setDescription(subject + ", please help");
    MessageStore.enqueue(app, request);
    TestHost.runServices();
    // The service ran synchronously, so the last ticket on the server is this one.
    return server.getTickets().get(server.getTickets().size() - 1).displayId;
  }

  /** showConversations, then the first ticket of the list. */
  private ConversationActivity openThread() throws Exception {
    Mobihelp.showConversations(app);
    TicketListActivity list =
        Robolectric.buildActivity(TicketListActivity.class, nextStarted(TicketListActivity.class)).setup().get();
    TestHost.runServices();
    TestHost.awaitLoaders();
    ListView listView = (ListView) list.findViewById(R.id.list);
    // Clicks row 0; each test that calls this has created only one ticket.
    listView.performItemClick(row(list, 0), 0, listView.getItemIdAtPosition(0));
    ConversationActivity thread = Robolectric.buildActivity(ConversationActivity.class,
        nextStarted(ConversationActivity.class)).setup().get();
    TestHost.runServices();
    return thread;
  }

  private Intent nextStarted(Class<?> screen) {
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /**
   * Trusts only the certificate in the keystore, for every HttpsURLConnection in the JVM; tearDown
   * restores the default.
   */
  private void trustStubCertificate() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    InputStream in = new FileInputStream(KEY_STORE);
    store.load(in, "changeit".toCharArray());
    in.close();
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(store);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
  }

  private static ConversationAdapter adapter(ConversationActivity thread) {
    return (ConversationAdapter) ((ListView) thread.findViewById(R.id.list)).getAdapter();
  }

  /**
   * Throws when no note matches, so a missing note fails the test and names its body.
   */
  private static int position(ConversationActivity thread, String body) {
    for (int i = 0; i < adapter(thread).getCount(); i++) {
      if (body.equals(adapter(thread).getItem(i).getBody())) return i;
    }
    throw new AssertionError("No note " + body);
  }

  /**
   * getView with no convertView builds a new row every time, so changes to a returned row never
   * reach the list.
   */
  private static View row(Activity activity, int position) {
    ListView list = (ListView) activity.findViewById(R.id.list);
    return list.getAdapter().getView(position, null, list);
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private static int gravity(View row) {
    // Masks off the vertical bits, so that only LEFT or RIGHT is compared.
    return ((RelativeLayout) row.findViewById(R.id.mobihelp_conversion_listitem_wrapper)).getGravity()
        & Gravity.HORIZONTAL_GRAVITY_MASK;
  }

  /**
   * Exactly one of the three bottom-bar groups must be VISIBLE, and the other two GONE.
   */
  private static void assertShown(ConversationActivity thread, int group) {
    int[] groups = {R.id.mobihelp_conversation_reply_group, R.id.mobihelp_conversation_resolved_group,
        R.id.mobihelp_conversation_closed_group};
    for (int each : groups) {
      assertEquals(each == group ? View.VISIBLE : View.GONE, thread.findViewById(each).getVisibility());
    }
  }
}
