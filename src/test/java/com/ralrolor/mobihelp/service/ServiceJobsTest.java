/*
 * Exercises each MobihelpService job end to end. MessageStore.enqueue serialises a request into an
 * Intent, and TestHost.runServices runs the service. The handler talks to the HelpDeskServer, and
 * the outcome lands in AppConfig, the cache stores and local broadcasts. setUp clears the
 * persisting config and database and starts a fresh server for each test. capture decodes each
 * broadcast's result extra into results, and fetchUnread appends status and count pairs to unread.
 * Most tests call TestHost.init first, so the app is registered before the job under test runs.
 */
package com.ralrolor.mobihelp.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.MobihelpCallbackStatus;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.TestHost;
import com.ralrolor.mobihelp.UnreadUpdatesCallback;
import com.ralrolor.mobihelp.activity.TicketSubmitTask;
import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.cache.CacheDatabase;
import com.ralrolor.mobihelp.cache.RetryMessageStore;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.e.image.ImageUtils;
import com.ralrolor.mobihelp.model.Conversation;
import com.ralrolor.mobihelp.service.message.ArticleVotedResult;
import com.ralrolor.mobihelp.service.request.ArticleVote;
import com.ralrolor.mobihelp.service.request.CloseTicketRequest;
import com.ralrolor.mobihelp.service.request.FileAttachment;
import com.ralrolor.mobihelp.service.request.ResetRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SetTicketStatusRequest;
import com.ralrolor.mobihelp.service.request.SolutionsRequest;
import com.ralrolor.mobihelp.service.request.TicketRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.stub.HelpDeskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each service job as its sender starts it: MessageStore -> MobihelpService -> handler -> the stand-in
 * server -> local store and broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
  private Application app;
  private HelpDeskServer server;
  /**
   * Reads and writes go through the cache database cleared in setUp; notes() reads conversations
   * through it.
   */
  private TicketStore tickets;
  /** The result envelopes of the captured broadcasts, null for a plain one. */
  private final List<ArticleVotedResult> results = new ArrayList<ArticleVotedResult>();
  /**
   * Alternating status and count values, two per fetchUnread call, so the second call's pair sits
   * at indexes 2 and 3.
   */
  private final List<Object> unread = new ArrayList<Object>();

  @Before
  public void setUp() throws Exception {
    app = TestHost.app();
    // AppConfig's cache and the database connection are static and outlive the previous test
    new AppConfig(app).clearAll();
    new CacheDatabase(app).clearAll();
    // A new server for each test, stopped in tearDown, so tickets, votes and error codes do not
    // carry over.
    server = TestHost.startServer();
    tickets = new TicketStore(app);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void initRegistersAppliesConfigPrefetchesAndReplays() throws Exception {
    // Config values set on the server before init come back through registration into AppConfig,
    // as the asserts below read them.
    server.setConfig("AUTOREPLY", true);
    server.setConfig("PREFETCH_SOLUTIONS", true);
    server.setConfig("LAUNCH_COUNT_FOR_REVIEW", 7);
    server.setConfig("APP_STORE_REVIEW_URL", "market://details?id=com.example");
    ArticleVote vote = new ArticleVote(); // left over from an offline session
    vote.setArticleId("302");
    vote.setUpvote(true);
    // A vote stored in the retry store before init is sent during init. This gives article 302 one
    // upvote and leaves the store empty.
    new RetryMessageStore(app).insertRetryMessage(MessageStore.toJsonString(vote), "ArticleVote");

    TestHost.init(server);
    AppConfig config = new AppConfig(app);
    assertTrue(config.getBoolean("CONFIG_REGISTERED"));
    assertEquals(server.getBaseUrl(), config.getDomain());
    assertTrue(config.isAutoReplyEnabled());
    assertEquals(7, config.getLaunchCountForReview());
    assertEquals("market://details?id=com.example", config.getAppStoreReviewUrl());
    assertTrue(MobihelpService.isInitialized());
    // With PREFETCH_SOLUTIONS set, init downloads all five articles without a solutions request of
    // its own.
    assertEquals(5, count(new ArticleStore(app).queryAllArticles()));
    assertEquals(1, server.getVotes(302)[0]);
    assertEquals(0, count(new RetryMessageStore(app).queryAll()));

    // The next start registers again and brings the help desk's changed config
    server.setConfig("LAUNCH_COUNT_FOR_REVIEW", 3);
    TestHost.init(server);
    assertEquals(3, new AppConfig(app).getLaunchCountForReview());
  }

  @Test
  public void failedRegistrationQueuesReset() throws Exception {
    // With the server stopped, registration gets no answer. This device was never registered, so
    // the service queues a ResetRequest as the next job.
    server.stop();
    new AppConfig(app).setString("CONFIG_API_KEY", "old-key");
    TestHost.grantPermissions();
    TestHost.sendBatterySticky();
    Mobihelp.init(app, TestHost.config(server));
    // The Intent handleNext returns is only peeked and stays queued, so the next handleNext runs
    // the reset.
    Intent reset = handleNext();
    assertTrue(MessageStore.getObject(reset.getStringExtra("MobihelpServiceRequest")) instanceof ResetRequest);
    assertFalse(new AppConfig(app).getBoolean("CONFIG_REGISTERED"));
    handleNext(); // the reset drops the user's keys
    assertTrue(new AppConfig(app).getApiKey().isEmpty());
  }

  @Test
  public void registeredDeviceKeepsItsKeysWhenRegistrationGetsNoAnswer() throws Exception {
    // A successful init comes first here, so CONFIG_REGISTERED is already true when the server
    // goes away, and the key survives.
    TestHost.init(server);
    new AppConfig(app).setString("CONFIG_API_KEY", "old-key");
    server.stop();
    Mobihelp.init(app, TestHost.config(server));
    TestHost.runServices(); // no reset among the requests the setup queues
    assertTrue(new AppConfig(app).getBoolean("CONFIG_REGISTERED"));
    assertEquals("old-key", new AppConfig(app).getApiKey());
  }

  @Test
  public void feedbackCreatesTicketWithDebugDataAndAutoReply() throws Exception {
    // AUTOREPLY is on, so ticket creation also leads to the auto-reply note checked at the end.
    server.setConfig("AUTOREPLY", true);
    TestHost.init(server);
    capture("com.ralrolor.mobihelp.actions.TicketResponseAction");
    // The image path attaches one file, and the service adds a debug-data file. The server
    // therefore sees two files, attachment first.
    long id = createTicket(image());

    // Creating the first ticket registers the user, which leaves a non-empty API key.
    assertFalse(new AppConfig(app).getApiKey().isEmpty());
    HelpDeskServer.Ticket ticket = server.findTicket(id);
    assertEquals("Crash on start", ticket.subject);
    assertEquals("The app closes at once.", ticket.description);
    // The ticket's externalId is the device id stored in AppConfig.
    assertEquals(new AppConfig(app).getDeviceId(), ticket.externalId);
    assertEquals("Android", ticket.fields.get("helpdesk_ticket[mobihelp_ticket_info_attributes][os]"));
    assertEquals("helpdesk_ticket[attachments][][resource]", ticket.files.get(0).param);
    assertEquals("helpdesk_ticket[mobihelp_ticket_info_attributes][debug_data][resource]",
        ticket.files.get(1).param);
    assertEquals("The app closes at once.", tickets.getTicket(String.valueOf(id)).getDescription());
    // The TicketResponseAction broadcast carries status 0 and the new ticket id under ticket_id in
    // its data bundle.
    assertEquals(0, results.get(0).getStatus());
    assertEquals(id, results.get(0).getData().getLong("ticket_id"));
    assertTrue(new AppConfig(app).hasTickets());

    // AutoReplyTask stores an unread local note on its own thread after 2 s
    List<Conversation> notes = notes(id);
    // Polls up to 50 times at 100 ms, five seconds in all, because the note is written on another
    // thread.
    for (int i = 0; i < 50 && notes.isEmpty(); i++) {
      Thread.sleep(100);
      notes = notes(id);
    }
    assertEquals(app.getString(R.string.mobihelp_autoreply_message), notes.get(0).getBody());
  }

  @Test
  public void failedCreationCarriesExtendedStatus() throws Exception {
    TestHost.init(server);
    capture("com.ralrolor.mobihelp.actions.TicketResponseAction");
    server.setErrorCode(30); // the user's registration is refused: nothing is posted
    createTicket(null);
    assertEquals(-1, results.get(0).getStatus());
    // The server's error code is passed on as extended_status, while the status itself is -1. No
    // key is stored.
    assertEquals(30, results.get(0).getData().getInt("extended_status"));
    assertTrue(new AppConfig(app).getApiKey().isEmpty());
    // With errors off, the second ticket succeeds and registers the user. Stopping the server
    // afterwards makes the third call go unanswered.
    server.setErrorCode(0);
    createTicket(null);
    server.stop(); // a registered user's ticket gets no answer
    createTicket(null);
    // Index 2 is the third broadcast: an unanswered request gives extended_status -1. Only the
    // second ticket is stored locally.
    assertEquals("No Response Received from Server", results.get(2).getMessage());
    assertEquals(-1, results.get(2).getData().getInt("extended_status"));
    assertEquals(1, tickets.getTicketIds().size());
  }

  @Test
  public void syncBringsAgentNotesUnreadUntilMarkedRead() throws Exception {
    TestHost.init(server);
    long id = createTicket(null);
    // Capturing starts after the ticket is created, so results holds only the sync broadcasts.
    capture("com.ralrolor.mobihelp.actions.TicketListUpdatedAction");
    server.agentReply(id, "Please reinstall.");
    MobihelpUtils.sendDefaultEvent(app); // all tickets, as TicketListActivity asks
    TestHost.runServices();
    assertEquals("Please reinstall.", notes(id).get(0).getBody());
    assertTrue(notes(id).get(0).isUnread());
    // One unread agent note gives an unread count of 1. The last captured broadcast is the sync's
    // own, with status 0.
    assertEquals(1, new AppConfig(app).getUnreadCount());
    assertEquals(0, results.get(results.size() - 1).getStatus());

    // One ticket, as ConversationPollTimer asks; an interval of 0 still needs the clock to move
    server.agentReply(id, "Any luck?");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    MobihelpUtils.sendEventWithData(app, String.valueOf(id), 0L);
    TestHost.runServices();
    // The second agent note raises the stored unread count to 2.
    assertEquals(2, new AppConfig(app).getUnreadCount());

    SetTicketStatusRequest read = new SetTicketStatusRequest(); // as ConversationActivity sends it
    read.setTicketId(String.valueOf(id));
    // Marking the ticket read resets the unread count and clears the unread flag on its notes.
    send(read);
    assertEquals(0, new AppConfig(app).getUnreadCount());
    assertFalse(notes(id).get(1).isUnread());
  }

  @Test
  public void replyBecomesTheServersNote() throws Exception {
    TestHost.init(server);
    long id = createTicket(null);
    // As AttachmentSendClickListener sends it: a pending local note, then the request
    FileAttachment reply = new FileAttachment();
    reply.setTicketId(String.valueOf(id));
    reply.setText("Still broken");
    ImageUtils.attachFile(app, reply, image());
    // get() blocks until the task finishes, so the pending note is in the store before runServices
    // sends the reply.
    new TicketSubmitTask(app).execute(reply).get();
    assertTrue(notes(id).get(0).isPending());
    TestHost.runServices();

    HelpDeskServer.Note posted = server.findTicket(id).notes.get(0);
    assertEquals("Still broken", posted.body);
    assertEquals("helpdesk_note[attachments][resource]", posted.files.get(0).param);
    Conversation local = notes(id).get(0);
    // After posting, the local note carries the server's note id and is no longer pending. A later
    // sync matches it by that id.
    assertEquals(String.valueOf(posted.id), local.getNoteId());
    assertFalse(local.isPending());
    MobihelpUtils.sendDefaultEvent(app); // a sync knows it by that id: no second copy
    TestHost.runServices();
    assertEquals(1, notes(id).size());
  }

  @Test
  public void closingTicketClosesItOnBothSides() throws Exception {
    TestHost.init(server);
    long id = createTicket(null);
    capture("com.ralrolor.mobihelp.actions.TicketListUpdatedAction");
    CloseTicketRequest close = new CloseTicketRequest(); // as ConversationCloseClickListener sends it
    close.setTicketId(String.valueOf(id));
    send(close);
    // The closed status reads 5 on the server and "5" in the local store. Exactly one
    // TicketListUpdatedAction follows.
    assertEquals(5, server.findTicket(id).status);
    assertEquals("5", tickets.getTicket(String.valueOf(id)).getStatus());
    assertEquals(1, results.size());
  }

  @Test
  public void solutionsDownloadOnceThenWithinTheirIntervals() throws Exception {
    // The client's clock (Robolectric's starts in 1970) at the server's time
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli() + 1000);
    TestHost.init(server);
    ArticleStore store = new ArticleStore(app);
    assertEquals(0, count(store.queryAllArticles())); // PREFETCH_SOLUTIONS is not set
    capture("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction");
    fetchSolutions(true); // as SolutionArticleListActivity asks on resume
    Cursor folders = store.queryFoldersWithArticles();
    // The five articles fall into three folders, with "Getting started" first. Three of the
    // articles carry the login tag.
    assertEquals(3, folders.getCount());
    folders.moveToFirst();
    assertEquals("Getting started", folders.getString(folders.getColumnIndex("category_name")));
    folders.close();
    assertEquals(5, count(store.queryAllArticles()));
    assertEquals(3, store.getItemIdsByTags(Arrays.asList("login")).size());
    assertEquals(0, results.get(0).getStatus());
    // SOLUTION_LAST_UPDATED_TIME_V2 changes only when a request is actually made, so comparing it
    // shows whether a later call fetched again.
    String first = solutionsTime();

    results.clear(); // within 5 minutes a forced refresh asks nothing: only the plain broadcast
    fetchSolutions(true);
    assertEquals(first, solutionsTime());
    assertEquals(1, results.size());
    // A null entry means the broadcast had no MobihelpServiceResult extra.
    assertNull(results.get(0));

    // After 5 minutes it asks with updated_since; the unchanged server says no_update
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
    // The articles are cleared first. The count stays zero afterwards: the no_update answer adds
    // nothing, yet the stored time moves on.
    store.clearArticleData();
    fetchSolutions(true);
    String second = solutionsTime();
    assertFalse(first.equals(second));
    assertEquals(0, count(store.queryAllArticles()));
    // Index 1 is this request's broadcast, since the skipped call's plain broadcast was cleared
    // from results.
    assertEquals(0, results.get(1).getStatus());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1)); // a plain request waits 7 days
    fetchSolutions(false);
    assertEquals(second, solutionsTime());
    // One day plus seven more is eight days since the last request, past the seven-day interval.
    // The plain request fetches, and the stored time changes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(7));
    fetchSolutions(false);
    assertFalse(second.equals(solutionsTime()));
  }

  @Test
  public void votesAreSentAndRemembered() throws Exception {
    TestHost.init(server);
    capture("com.ralrolor.mobihelp.actions.ArticleVotedAction");
    vote("301", true);
    vote("302", false);
    // getVotes gives {up, down}: article 301 got one upvote and 302 one downvote.
    assertArrayEquals(new int[] {1, 0}, server.getVotes(301));
    assertArrayEquals(new int[] {0, 1}, server.getVotes(302));
    // getVotedArticles maps each article id to the direction voted, true for up.
    assertTrue(new AppConfig(app).getVotedArticles().getBoolean("301"));
    assertFalse(new AppConfig(app).getVotedArticles().getBoolean("302"));
    assertEquals(0, results.get(0).getStatus());
    assertEquals(0, results.get(1).getStatus());
    vote("999", true); // an article the server doesn't know: failed, not remembered
    assertEquals(-1, results.get(2).getStatus());
    assertFalse(new AppConfig(app).getVotedArticles().has("999"));
  }

  @Test
  public void unreadCountByStatus() throws Exception {
    TestHost.init(server);
    fetchUnread();
    // Before any ticket exists, the callback reports STATUS_NO_TICKETS_CREATED.
    assertEquals(MobihelpCallbackStatus.STATUS_NO_TICKETS_CREATED, unread.get(0));
    long id = createTicket(null);
    server.agentReply(id, "Please reinstall.");
    fetchUnread();
    // After a ticket and one agent note, the second call reports success with a count of 1, at
    // indexes 2 and 3.
    assertEquals(Arrays.asList(MobihelpCallbackStatus.STATUS_SUCCESS, 1), unread.subList(2, 4));
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    fetchUnread(); // offline: the stored count
    // Offline, the status changes, but the count is the stored 1 from the previous call.
    assertEquals(Arrays.asList(MobihelpCallbackStatus.STATUS_NO_NETWORK_CONNECTION, 1), unread.subList(4, 6));
  }

  @Test
  public void serverErrorsSetFlagsAndRefuseSupport() throws Exception {
    capture("com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction");
    AppConfig config = new AppConfig(app);
    server.setErrorCode(50); // invalid credentials: announced, no flag
    TestHost.init(server);
    assertEquals(-1, results.get(0).getStatus());
    // Error 50 is broadcast as AccountSuspensionResponseAction with the support-disabled message,
    // yet leaves isUnavailable false.
    assertEquals(app.getString(R.string.mobihelp_error_support_section_disabled), results.get(0).getMessage());
    assertFalse(config.isUnavailable());

    server.setErrorCode(20); // suspended: support is refused while the flag stands
    TestHost.init(server);
    // Error 20 adds a second broadcast and raises the suspended flag. While the flag stands,
    // unread updates report STATUS_INVALID_APP.
    assertEquals(2, results.size());
    assertTrue(config.isAccountSuspended());
    fetchUnread();
    assertEquals(MobihelpCallbackStatus.STATUS_INVALID_APP, unread.get(0));
    server.setErrorCode(0); // the next valid answer lifts it
    // Any valid answer, here one to a solutions request, clears the unavailable flag.
    send(new SolutionsRequest());
    assertFalse(config.isUnavailable());

    // A fresh init without errors, then a ticket, so the sync below has a ticket to ask about.
    TestHost.init(server);
    createTicket(null);
    server.setErrorCode(30); // deleted, on a ticket sync
    MobihelpUtils.sendDefaultEvent(app);
    TestHost.runServices();
    // The deleted code raises a third broadcast and sets the deleted-app flag.
    assertEquals(3, results.size());
    assertTrue(config.isAppStatusDeleted());
  }

  /** Sends a ticket as FeedbackActivity does; returns the newest ticket's id on the server. */
  private long createTicket(String imagePath) {
    TicketRequest request = new TicketRequest();
    request.setUsername("Ann Lee");
    request.setEmail("ann@example.com");
    request.setSubject("Crash on start");
    request.setDescription("The app closes at once.");
    ImageUtils.attachFile(app, request, imagePath);
    send(request);
    List<HelpDeskServer.Ticket> all = server.getTickets();
    // Returns 0 when the server holds no tickets, as after a refused creation. Otherwise it
    // returns the last ticket's displayId.
    return all.isEmpty() ? 0 : all.get(all.size() - 1).displayId;
  }

  /**
   * A forced request skips the seven-day wait, but is still held back within five minutes of the
   * last download.
   */
  private void fetchSolutions(boolean forced) {
    SolutionsRequest request = new SolutionsRequest();
    request.setForceRefresh(forced);
    send(request);
  }

  /** As ArticleVoteListener sends it. */
  private void vote(String articleId, boolean up) {
    ArticleVote vote = new ArticleVote();
    vote.setArticleId(articleId);
    vote.setUpvote(up);
    send(vote);
  }

  /** MobihelpService.fetchUnreadUpdates as UnreadCountTask calls it; the callback runs on the main looper. */
  private void fetchUnread() {
    MobihelpService.fetchUnreadUpdates(app, new AppConfig(app), new UnreadUpdatesCallback() {
      @Override
      public void onResult(MobihelpCallbackStatus status, int count) {
        unread.add(status);
        unread.add(count);
      }
    });
    // TestHost.idle runs the main looper, so the callback has added its pair before fetchUnread
    // returns.
    TestHost.idle();
  }

  private void send(ServiceRequest request) {
    // enqueue only starts the service Intent; runServices handles the started Intents, so the job
    // has finished when send returns.
    MessageStore.enqueue(app, request);
    TestHost.runServices();
  }

  /** Runs the next started service Intent and returns the one after it. */
  private Intent handleNext() {
    // The next Intent is built and handled directly. The returned one is only peeked, so a later
    // handleNext or runServices still handles it.
    Robolectric.buildIntentService(MobihelpService.class, shadowOf(app).getNextStartedService()).create()
        .handleIntent();
    return shadowOf(app).peekNextStartedService();
  }

  private void capture(String action) {
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A broadcast without a MobihelpServiceResult extra is recorded as null. Otherwise the
        // extra is decoded through MessageStore and read as an ArticleVotedResult.
        String result = intent.getStringExtra("MobihelpServiceResult");
        results.add(result == null ? null : (ArticleVotedResult) MessageStore.getObject(result));
      }
    }, new IntentFilter(action));
  }

  private String image() throws Exception {
    // Writes a four-byte file into the cache directory; attachFile takes its path.
    File image = new File(app.getCacheDir(), "shot.png");
    FileOutputStream out = new FileOutputStream(image);
    out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    out.close();
    return image.getPath();
  }

  private List<Conversation> notes(long ticketId) {
    // The cursor is closed once its rows are converted, so callers get a plain list.
    Cursor cursor = tickets.queryNotesByTicket(String.valueOf(ticketId));
    List<Conversation> notes = TicketStore.cursorToNotes(cursor);
    cursor.close();
    return notes;
  }

  private String solutionsTime() {
    return new AppConfig(app).getString("SOLUTION_LAST_UPDATED_TIME_V2");
  }

  /**
   * Closes the cursor after counting, so no test leaves a cursor open.
   */
  private static int count(Cursor cursor) {
    int count = cursor.getCount();
    cursor.close();
    return count;
  }
}
