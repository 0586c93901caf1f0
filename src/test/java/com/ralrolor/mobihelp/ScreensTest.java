/*
 * Checks that each public show call starts the expected Mobihelp screen, with its title and layout
 * details. Each test calls one show method. open() then takes the started intent, builds that
 * activity, runs queued service work and waits for the loaders. setUp registers against a new
 * HelpDeskServer, and tearDown destroys every opened screen so its loaders stop.
 */
package com.ralrolor.mobihelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.InterstitialActivity;
import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;
import com.ralrolor.mobihelp.activity.TicketListActivity;
import com.ralrolor.mobihelp.cache.CacheDatabase;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.stub.HelpDeskServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each public call opens its screen, with that screen's layout and title, as the embedding app sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private HelpDeskServer server;
  /**
   * Every controller that open() builds, so tearDown can take each one through pause, stop and
   * destroy.
   */
  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

  @Before
  public void setUp() throws Exception {
    server = TestHost.startServer();
    // A new app process: AppConfig's preferences and the cache database outlive a test's Application.
    new AppConfig(TestHost.app()).clearAll();
    new CacheDatabase(TestHost.app()).clearAll();
    // Registers before each test, so every screen finds the app already registered.
    TestHost.init(server);
  }

  @After
  public void tearDown() {
    server.stop();
    // Their loaders would otherwise keep reloading (and storing the unread count) in later tests
    for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
  }

  @Test
  public void showSolutionsOpensTheSolutionList() throws Exception {
    Mobihelp.showSolutions(TestHost.app());
    // showSolutions goes straight to the list, with no InterstitialActivity first.
    ActionBarActivity list = open(SolutionArticleListActivity.class);
    assertEquals("Help", list.getSupportActionBar().getTitle().toString());
    ListView rows = (ListView) list.findViewById(R.id.list);
    // Two category headers and three folders, shown once the first sync is in; solutions only: no contact-us
    // footer, no conversations row.
    assertEquals(5, rows.getAdapter().getCount());
    assertEquals(View.VISIBLE, rows.getVisibility());
    // Contact-us is missing from the layout rather than hidden, so findViewById returns null,
    // while the conversations group below exists but is GONE.
    assertNull(list.findViewById(R.id.mobihelp_support_contact_us));
    assertEquals(View.GONE, list.findViewById(R.id.mobihelp_support_my_conversations_group).getVisibility());
  }

  @Test
  public void showSupportWithoutTagsOpensTheFullList() throws Exception {
    Mobihelp.showSupport(TestHost.app());
    // showSupport passes through InterstitialActivity; it is built here so that it can start the
    // list.
    open(InterstitialActivity.class);
    ActionBarActivity list = open(SolutionArticleListActivity.class);
    assertEquals("Help", list.getSupportActionBar().getTitle().toString());
    assertNotNull(list.findViewById(R.id.mobihelp_support_contact_us));
    // The need-more-help view appears only for tagged lists, as the next test shows.
    assertNull(list.findViewById(R.id.mobihelp_support_need_more_help));
  }

  @Test
  public void showSupportWithTagsOpensTheTaggedArticles() throws Exception {
    Mobihelp.showSupport(TestHost.app(), new ArrayList<String>(Arrays.asList("login")));
    open(InterstitialActivity.class);
    ActionBarActivity list = open(SolutionArticleListActivity.class);
    assertEquals("Help", list.getSupportActionBar().getTitle().toString());
    ListView rows = (ListView) list.findViewById(R.id.list);
    assertNotNull(list.findViewById(R.id.mobihelp_support_need_more_help));
    // Footers are subtracted, leaving only the article rows that match the login tag.
    assertEquals(3, rows.getAdapter().getCount() - rows.getFooterViewsCount());
  }

  @Test
  public void showFeedbackOpensAnEmptyForm() throws Exception {
    Mobihelp.showFeedback(TestHost.app());
    ActionBarActivity form = open(FeedbackActivity.class);
    assertEquals("Contact us", form.getSupportActionBar().getTitle().toString());
    // With no request, the subject and description start empty.
    assertEquals("", text(form, R.id.mobihelp_feedback_subject));
    assertEquals("", text(form, R.id.mobihelp_feedback_description));
  }

  @Test
  public void showFeedbackWithARequestFillsTheForm() throws Exception {
    // The padding around the subject is expected to be trimmed on the form, while the description
    // is kept as given.
    Mobihelp.showFeedback(TestHost.app(), new FeedbackRequest(" Sync fails ", "Since the update."));
    ActionBarActivity form = open(FeedbackActivity.class);
    assertEquals("Contact us", form.getSupportActionBar().getTitle().toString());
    assertEquals("Sync fails", text(form, R.id.mobihelp_feedback_subject));
    assertEquals("Since the update.", text(form, R.id.mobihelp_feedback_description));
  }

  @Test
  public void showConversationsOpensTheTicketList() throws Exception {
    Mobihelp.showConversations(TestHost.app());
    ActionBarActivity tickets = open(TicketListActivity.class);
    assertEquals("My conversations", tickets.getSupportActionBar().getTitle().toString());
    assertNotNull(tickets.findViewById(R.id.list));
    // Without tickets yet, the feedback form opens on top.
    assertEquals(FeedbackActivity.class.getName(),
        shadowOf(tickets).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void showAppRateDialogOffersThreeChoices() {
    // Any plain Activity can host the dialog; no Mobihelp screen is needed.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    Mobihelp.showAppRateDialog(host);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
    assertEquals("Rate now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("Send feedback", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
  }

  /** Builds the activity the last call started, checks its class, and lets its service work and loaders finish. */
  private ActionBarActivity open(Class<? extends ActionBarActivity> cls) throws Exception {
    // getNextStartedActivity consumes the intent, so successive open calls take the screens in the
    // order they were started.
    Intent started = shadowOf(TestHost.app()).getNextStartedActivity();
    assertEquals(cls.getName(), started.getComponent().getClassName());
    // setup takes the activity through create, start and resume, so its loaders are started before
    // the service work below.
    ActivityController<? extends ActionBarActivity> controller = Robolectric.buildActivity(cls, started).setup();
    opened.add(controller);
    ActionBarActivity activity = controller.get();
    // runServices idles the main looper after each intent, and awaitLoaders then waits for the
    // loads and any loads their deliveries start.
    TestHost.runServices();
    TestHost.awaitLoaders();
    return activity;
  }

  private static String text(Activity activity, int id) {
    return ((EditText) activity.findViewById(id)).getText().toString();
  }
}
