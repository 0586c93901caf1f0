/*
 * Drives Mobihelp's public entry points under Robolectric against a local HelpDeskServer, the way
 * an embedding app would call them. Each test starts its own server and wipes AppConfig and the
 * cache database first, because both outlive the per-test Application. TestHost.init then
 * registers with the server, and runServices runs the queued MobihelpService intents. The helpers
 * create tickets through MessageStore as FeedbackActivity does, pull debug data out of uploaded
 * files, click rate-dialog buttons and search the MOBIHELP_WARNING log tag for refused calls.
 */
package com.ralrolor.mobihelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.cache.CacheDatabase;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.SessionManager;
import com.ralrolor.mobihelp.service.request.TicketRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.stub.HelpDeskServer;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mobihelp's remaining public calls, made as an embedding app makes them, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {

  /**
   * Form field name of the upload that carries a ticket's debug JSON; debugData matches uploads
   * against it exactly.
   */
  private static final String DEBUG_DATA =
      "helpdesk_ticket[mobihelp_ticket_info_attributes][debug_data][resource]";

  /**
   * JUnit makes a new instance for each test, so this picks up that test's Robolectric
   * application.
   */
  private final Application app = TestHost.app();
  private HelpDeskServer server;

  /**
   * AppConfig's preferences and the cache database are statics that outlive a test's Application
   * in this JVM; a new app process starts with them empty.
   */
  @Before
  public void freshProcess() throws Exception {
    // A new server for each test, so tickets, notes and config from one test never reach the next;
    // stopServer releases it.
    server = TestHost.startServer();
    new AppConfig(app).clearAll();
    new CacheDatabase(app).clearAll();
    // Drops earlier log lines so that logged() only sees warnings from this test.
    ShadowLog.clear();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void rateDialogButtons() throws Exception {
    // Registration happens before any review URL is configured, so the first Rate click is
    // expected to open the market link.
    TestHost.init(server);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // Rate, no review URL from the server: the market link
    click(activity, DialogInterface.BUTTON_POSITIVE);
    Intent store = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    // Rating sets DO_NOT_DISTURB, the flag that keeps the dialog from returning on later launches.
    assertTrue(new AppConfig(app).getBoolean("DO_NOT_DISTURB"));

    // Feedback
    click(activity, DialogInterface.BUTTON_NEUTRAL);
    Intent feedback = shadowOf(app).getNextStartedActivity();
    assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
    assertTrue(feedback.getBooleanExtra("DIRECT_FEEDBACK_ONLY", false));

    // Not now
    new AppConfig(app).setBoolean("DO_NOT_DISTURB", false);
    click(activity, DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(new AppConfig(app).getBoolean("DO_NOT_DISTURB"));

    // Rate, with the review URL the server sets at the next registration
    server.setConfig("APP_STORE_REVIEW_URL", "https://store.example/review/app");
    // The review URL reaches the app only through registration, hence a second init after setting
    // it on the server.
    TestHost.init(server);
    click(activity, DialogInterface.BUTTON_POSITIVE);
    assertEquals("https://store.example/review/app", shadowOf(app).getNextStartedActivity().getDataString());

    // A non-Activity context only logs
    ShadowAlertDialog.reset();
    // An Application is not an Activity, so no dialog can be shown and the call only writes a
    // warning.
    Mobihelp.showAppRateDialog(app);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(logged("non Activity Context"));
  }

  @Test
  public void rateOpensTheWebStoreWithoutAMarketApp() throws Exception {
    TestHost.init(server);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The web link used when no activity handles the market URI.
    String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "com.example.browser.Main";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
    // With checkActivities on, Robolectric starts only intents that resolve, so the market intent
    // fails and only the registered browser entry can open the link.
    shadowOf(app).checkActivities(true); // only the browser opens links: no market app
    click(activity, DialogInterface.BUTTON_POSITIVE);
    assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void initShowsRateDialogOnLaunchCount() throws Exception {
    // The threshold is 2; the expected array below has the dialog on launches 2 and 4.
    server.setConfig("LAUNCH_COUNT_FOR_REVIEW", 2);
    // init needs the manifest permissions and the battery sticky broadcast, the same setup
    // TestHost.init performs.
    TestHost.grantPermissions();
    TestHost.sendBatterySticky();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // One slot per launch, recording whether a dialog was showing after that launch's init and
    // service work.
    boolean[] shown = new boolean[5];
    for (int launch = 1; launch <= 5; launch++) {
      // Reset on every round so that a dialog from an earlier launch is not counted for this one.
      ShadowAlertDialog.reset();
      Mobihelp.init(activity, TestHost.config(server));
      TestHost.runServices();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      shown[launch - 1] = dialog != null && dialog.isShowing();
      // Index 3 is expected true, so a dialog exists on launch 4; Not now on it sets
      // do-not-disturb.
      if (launch == 4) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
      }
    }
    // The first launch learns the count from the server; the first do-not-disturb read (second
    // launch) stores the app version and restarts the count; not now on the fourth silences the sixth
    assertEquals("[false, true, false, true, false]", Arrays.toString(shown));
    // There is no reset before this sixth init, so the assertNull also proves that launch 5 built
    // no dialog either.
    Mobihelp.init(activity, TestHost.config(server));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void unreadCount() throws Exception {
    TestHost.init(server);
    // createTicket returns the server's copy, and its displayId is the id that agentReply
    // addresses.
    long ticketId = createTicket("Ann Lee", "ann@example.com").displayId;
    server.agentReply(ticketId, "We are on it");
    server.agentReply(ticketId, "Fixed in 2.1");
    // Two agent replies give a count of 2; the callback is also expected on the main looper.
    assertEquals("STATUS_SUCCESS 2 main", unread());
    // The synchronous call agrees with the async one.
    assertEquals(2, Mobihelp.getUnreadCount(app));
  }

  @Test
  public void customDataAndBreadcrumbsTravelWithTheNextTicket() throws Exception {
    // Enhanced privacy is a server config value, so it must be set before init fetches the config.
    server.setConfig("CONFIG_ENHANCED_PRIVACY_MODE_ENABLED", true);
    TestHost.init(server);
    // Cleared first so that only the entries added below are stored.
    Mobihelp.clearCustomData(app);
    Mobihelp.clearBreadCrumbs(app);
    Mobihelp.addCustomData("plan", "gold");
    // The third argument marks the entry sensitive; it appears as true in the stored array checked
    // below.
    Mobihelp.addCustomData("phone", "555-0100", true);
    Mobihelp.leaveBreadCrumb("opened settings");
    // The add and crumb calls queue service work (the refused case below asserts that no service
    // starts), so nothing is stored until these run.
    TestHost.runServices();
    JSONArray stored = new AppConfig(app).getCustomData();
    // Each entry is stored as [key, value, sensitive], in call order.
    assertEquals("[[\"plan\",\"gold\",false],[\"phone\",\"555-0100\",true]]", stored.toString());

    // The debug JSON travels with the ticket as an uploaded file.
    JSONObject debug = debugData(createTicket("Ann Lee", "ann@example.com"));
    // Enhanced privacy mode leaves the sensitive entry out
    assertEquals("{\"plan\":\"gold\"}", debug.getJSONObject("custom_data").toString());
    assertEquals("opened settings",
        debug.getJSONArray("breadcrumbs").getJSONObject(0).getString("crumbText"));
    // Privacy mode also leaves the OS locale out of app_info.
    assertFalse(debug.getJSONObject("app_info").has("os_locale"));

    Mobihelp.clearCustomData(app);
    Mobihelp.clearBreadCrumbs(app);
    TestHost.runServices();
    assertEquals(0, new AppConfig(app).getCustomData().length());
    // Custom data lives in AppConfig and breadcrumbs in SessionManager; both are empty once the
    // clears have run.
    assertEquals(0, SessionManager.getInstance(app).getBreadcrumbs().length());
  }

  @Test
  public void customDataAndBreadcrumbsRefused() throws Exception {
    // Before init: Mobihelp's context is unset, as in a new process
    Field appContext = Mobihelp.class.getDeclaredField("appContext");
    appContext.setAccessible(true);
    appContext.set(null, null);
    Mobihelp.addCustomData("plan", "gold");
    Mobihelp.leaveBreadCrumb("opened settings");
    // A refused call starts no service; only a MOBIHELP_WARNING log line shows it was made.
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(logged("addCustomData() possibly invoked before Mobihelp.init()"));
    assertTrue(logged("leaveBreadCrumb() possibly invoked before Mobihelp.init()"));

    TestHost.init(server);
    // An empty key, an empty value, a null key and an empty crumb are each refused; one warning
    // per kind is checked below.
    Mobihelp.addCustomData("", "gold");
    Mobihelp.addCustomData("plan", "");
    Mobihelp.addCustomData(null, "gold");
    Mobihelp.leaveBreadCrumb("");
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(logged("addCustomData() requires valid key-value pair"));
    assertTrue(logged("leaveBreadCrumb() requires valid crumbText"));
  }

  @Test
  public void userNameAndEmailFillTheNextTicket() throws Exception {
    TestHost.init(server);
    // The padded name is expected to appear trimmed on the form.
    Mobihelp.setUserFullName(app, " Ann Lee ");
    Mobihelp.setUserEmail(app, "ann@example.com");
    // The invalid email is refused with a warning and leaves the earlier valid one in place, as
    // the form check shows.
    Mobihelp.setUserEmail(app, "not an email");
    TestHost.runServices();
    assertTrue(logged("setUserEmail() requires a valid email"));

    Mobihelp.showFeedback(app);
    // Built from the intent that showFeedback started, so the form reads the stored user details.
    FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().get();
    EditText name = (EditText) screen.findViewById(R.id.mobihelp_feedback_name);
    EditText email = (EditText) screen.findViewById(R.id.mobihelp_feedback_email);
    assertEquals("Ann Lee", name.getText().toString());
    assertEquals("ann@example.com", email.getText().toString());
    ((EditText) screen.findViewById(R.id.mobihelp_feedback_subject)).setText("Crash");
    ((EditText) screen.findViewById(R.id.mobihelp_feedback_description)).setText("On start");
    // Sending queues a TicketRequest; peekNextStartedService leaves it queued, so runServices can
    // still deliver it afterwards.
    shadowOf(screen).clickMenuItem(R.id.mobihelp_menu_item_send_feedback);
    // Rebuilt from the extra that MessageStore.enqueue writes, showing that the prefilled name and
    // email go with the ticket.
    TicketRequest sent = (TicketRequest) MessageStore.getObject(
        shadowOf(app).peekNextStartedService().getStringExtra("MobihelpServiceRequest"));
    assertEquals("Ann Lee", sent.getUsername());
    assertEquals("ann@example.com", sent.getEmail());
    TestHost.runServices();
    assertEquals("Crash", server.getTickets().get(0).subject);
  }

  @Test
  public void clearUserDataRegistersTheUserAgain() throws Exception {
    // With prefetch on, init downloads solution articles, so the article store is non-empty before
    // the clear.
    server.setConfig("PREFETCH_SOLUTIONS", true);
    TestHost.init(server);
    createTicket("Ann Lee", "ann@example.com");
    AppConfig config = new AppConfig(app);
    // Sending the first ticket registers the user, which stores an API key.
    assertFalse(config.getApiKey().isEmpty());
    assertEquals(1, count(new TicketStore(app).queryVisibleTickets()));
    assertTrue(count(new ArticleStore(app).queryAllArticles()) > 0);

    // The clear runs in the service; afterwards the key, user details, cached tickets and articles
    // are all gone.
    Mobihelp.clearUserData(app);
    TestHost.runServices();
    // Cleared values read back as empty strings, not null.
    assertEquals("", config.getApiKey());
    assertEquals("", config.getUserName());
    assertEquals(0, count(new TicketStore(app).queryVisibleTickets()));
    assertEquals(0, count(new ArticleStore(app).queryAllArticles()));

    // With no key stored, sending a ticket registers the new user first, and the new email is
    // kept.
    createTicket("Bo Kim", "bo@example.com");
    assertFalse(config.getApiKey().isEmpty());
    assertEquals("bo@example.com", config.getUserEmail());
    // The server still holds both users' tickets; only the app's side was cleared.
    assertEquals(2, server.getTickets().size());
  }

  @Test
  public void initRefusesBadConfig() {
    // Each config lacks one required piece: the config itself, a domain (null or empty), the app
    // id, or the secret.
    MobihelpConfig[] bad = {null, new MobihelpConfig(null, "id", "secret"),
        new MobihelpConfig("", "id", "secret"), new MobihelpConfig(server.getBaseUrl(), "", "secret"),
        new MobihelpConfig(server.getBaseUrl(), "id", null)};
    for (MobihelpConfig config : bad) {
      try {
        Mobihelp.init(app, config);
        // Reached only if init accepted the config.
        fail("accepted " + config);
      } catch (IllegalArgumentException expected) {
      }
    }
    TestHost.grantPermissions();
    // A domain without a protocol raises no exception; the problem reaches the user as a toast
    // mentioning the missing protocol.
    Mobihelp.init(app, new MobihelpConfig("127.0.0.1:1", "id", "secret"));
    assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("missing protocol"));
  }

  /** A ticket as FeedbackActivity sends it; returns the stub's copy. */
  private HelpDeskServer.Ticket createTicket(String name, String email) {
    TicketRequest request = new TicketRequest();
    request.setUsername(name);
    request.setEmail(email);
    request.setSubject("App crashes");
    request.setDescription("On start");
    MessageStore.enqueue(app, request);
    TestHost.runServices();
    // Null if the server holds no ticket after the service ran; otherwise the last one it
    // received.
    return server.getTickets().isEmpty() ? null
        : server.getTickets().get(server.getTickets().size() - 1);
  }

  private static JSONObject debugData(HelpDeskServer.Ticket ticket) throws Exception {
    // Throws when no upload matches, so a test fails with a clear message instead of on a null.
    for (HelpDeskServer.Upload upload : ticket.files) {
      if (DEBUG_DATA.equals(upload.param)) {
        // The upload's bytes are UTF-8 JSON text.
        return new JSONObject(new String(upload.bytes, Charset.forName("UTF-8")));
      }
    }
    throw new AssertionError("no debug data");
  }

  /** Mobihelp.getUnreadCountAsync; waits for UnreadCountTask's callback on the main looper. */
  private String unread() throws Exception {
    // Filled by the callback; it stays empty until the callback runs.
    final StringBuilder result = new StringBuilder();
    Mobihelp.getUnreadCountAsync(app, new UnreadUpdatesCallback() {
      @Override
      public void onResult(MobihelpCallbackStatus status, int unreadCount) {
        result.append(status).append(' ').append(unreadCount);
        // Only a success records which looper delivered it, for example "STATUS_SUCCESS 2 main".
        if (status == MobihelpCallbackStatus.STATUS_SUCCESS) {
          result.append(Looper.myLooper() == Looper.getMainLooper() ? " main" : " other");
        }
      }
    });
    // Polls for up to 500 × 20 ms = 10 s, idling the main looper each time so that a callback
    // posted there can run.
    for (int i = 0; i < 500 && result.length() == 0; i++) {
      Thread.sleep(20);
      TestHost.idle();
    }
    return result.toString();
  }

  private static void click(Activity activity, int button) {
    // Reset first, so getLatestAlertDialog returns the dialog shown by this call.
    ShadowAlertDialog.reset();
    Mobihelp.showAppRateDialog(activity);
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Runs what the click posted to the main looper, such as starting an activity.
    TestHost.idle();
  }

  private static boolean logged(String text) {
    // Searches only the MOBIHELP_WARNING tag, matching a substring of each message.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MOBIHELP_WARNING")) {
      if (item.msg.contains(text)) return true;
    }
    return false;
  }

  /**
   * The cursor is closed after counting, so callers can pass a query result directly.
   */
  private static int count(Cursor cursor) {
    int count = cursor.getCount();
    cursor.close();
    return count;
  }
}
