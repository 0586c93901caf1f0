/*
 * Runs the solutions screens end to end under Robolectric against HelpDeskServer, starting each
 * flow from Mobihelp's public calls. open builds every started screen from its intent and records
 * the controller so tearDown can destroy it. TestHost.runServices sends queued fetches and
 * awaitLoaders lets the screens' loaders settle, in that order, before rows are read. Rows, menu
 * items and views are read the way the user sees them: rows through the adapter's own getView,
 * menu items from the action bar's ActionMenuView. Each test begins from empty preferences and
 * cache and a freshly started server.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.TestHost;
import com.ralrolor.mobihelp.cache.CacheDatabase;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.receiver.ConnectivityReceiver;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Solutions as a new user meets them, from Mobihelp's public calls through the screens, against the
 * help-desk stand-in holding stubs/data/solutions.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SolutionsFlowTest {
  /**
   * The top-level rows in display order: the first is not enabled, and clicking position 1
   * replaces the rows with that folder's articles.
   */
  private static final List<String> HOME = Arrays.asList(
      "Getting started", "Your account", "First steps", "Troubleshooting", "Common problems");
  private HelpDeskServer server;
  /**
   * One Application per test, so the field is read when the test instance is built.
   */
  private final Application app = TestHost.app();
  /**
   * Every controller open builds, so tearDown can shut each screen down.
   */
  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

  @Before
  public void setUp() throws Exception {
    // A new app process: AppConfig's preferences and the cache database outlive a test's Application.
    new AppConfig(app).clearAll();
    new CacheDatabase(app).clearAll();
    // Started after the stores are cleared, so nothing cached from an earlier test can mask a
    // missing fetch.
    server = TestHost.startServer();
  }

  @After
  public void tearDown() {
    server.stop();
    // Their loaders would otherwise keep reloading (and storing the unread count) in later tests
    for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
  }

  @Test
  public void showSolutionsBrowsesFoldersAndArticlesAndBacksOut() throws Exception {
    TestHost.init(server);
    Mobihelp.showSolutions(app);
    SolutionArticleListActivity home = open(SolutionArticleListActivity.class).get();
    ListView list = listView(home);
    // The fetch runs before the loaders settle; reading rows earlier would find the list still
    // empty.
    TestHost.runServices();
    TestHost.awaitLoaders();
    assertFalse(list.getAdapter().isEnabled(0));
    // Solutions only: no contact us in the menu
    assertFalse(menu(home).findItem(R.id.mobihelp_menu_item_contact_us).isVisible());

    // A folder click replaces the rows of the same list instead of starting a screen.
    click(list, 1);
    assertEquals(Arrays.asList("Creating an account", "Resetting your password"), rows(list));
    // Position 1 is now "Resetting your password", which starts the article screen for article
    // 302.
    click(list, 1);
    SolutionArticleActivity article = open(SolutionArticleActivity.class).get();
    TestHost.awaitLoaders();
    assertEquals("302", article.articleId);
    assertEquals("Resetting your password",
        ((TextView) article.findViewById(R.id.mobihelp_solution_article_title)).getText().toString());
    // The article body is loaded into the WebView wrapped in a body whose onload calls
    // correctIframe.
    assertTrue(shadowOf(article.webView).getLastLoadDataWithBaseURL().data.contains(
        "<body onload='correctIframe()'><p>On the sign-in screen tap <i>Forgot password</i>;"));

    // The first back press steps from the folder to the top level; only the second finishes the
    // screen.
    home.onBackPressed();
    assertEquals(HOME, rows(list));
    assertFalse(home.isFinishing());
    home.onBackPressed();
    assertTrue(home.isFinishing());
  }

  @Test
  public void neverSyncedAndOfflineShowsEmptyViewUntilAnUpdateBringsTheList() throws Exception {
    TestHost.init(server);
    ConnectivityManager connectivity =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Kept so connectivity can be restored later; a null active network is what makes the app see
    // itself as offline.
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    Mobihelp.showSolutions(app);
    SolutionArticleListActivity home = open(SolutionArticleListActivity.class).get();
    TestHost.awaitLoaders();
    View list = listView(home);
    View empty = home.findViewById(R.id.empty);
    // Before the services run, neither the list nor the empty view shows; after the failed fetch,
    // the empty view appears.
    assertEquals(View.GONE, empty.getVisibility());
    assertEquals(View.GONE, list.getVisibility());
    TestHost.runServices();
    assertEquals(View.VISIBLE, empty.getVisibility());
    assertEquals(View.GONE, list.getVisibility());

    // Back online: the stored fetch is sent again and its update broadcast brings the list
    shadowOf(connectivity).setActiveNetworkInfo(online);
    // The receiver is called directly with the connectivity action, as the system broadcast would
    // call it.
    new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    TestHost.runServices();
    TestHost.awaitLoaders();
    assertEquals(View.GONE, empty.getVisibility());
    assertEquals(View.VISIBLE, list.getVisibility());
    // The list view is looked up again rather than reused from before the update.
    assertEquals(HOME, rows(listView(home)));
  }

  @Test
  public void showSupportOffersContactUsAndConversationsWithUnreadBadge() throws Exception {
    TestHost.init(server);
    // No tags and no tickets yet, so the conversations row stays hidden and the footer row follows
    // the top-level rows at index HOME.size().
    SolutionArticleListActivity home = showSupport(null);
    ListView list = listView(home);
    View conversations = home.findViewById(R.id.mobihelp_support_my_conversations_group);
    assertEquals(View.GONE, conversations.getVisibility());
    assertEquals("Couldn't find an answer?", rows(list).get(HOME.size()));

    // The menu item starts FeedbackActivity; nextScreen consumes that intent so the footer click's
    // intent is the one open finds.
    assertTrue(shadowOf(home).clickMenuItem(R.id.mobihelp_menu_item_contact_us));
    assertEquals(FeedbackActivity.class.getName(), nextScreen());
    home.findViewById(R.id.mobihelp_support_contact_us).performClick();
    FeedbackActivity feedback = open(FeedbackActivity.class).get();
    // No search query was typed, so no ticket_desc extra is passed along.
    assertNull(feedback.getIntent().getStringExtra("ticket_desc"));
    ((EditText) feedback.findViewById(R.id.mobihelp_feedback_name)).setText("Ann Lee");
    ((EditText) feedback.findViewById(R.id.mobihelp_feedback_email)).setText("ann@example.com");
    ((EditText) feedback.findViewById(R.id.mobihelp_feedback_subject)).setText("Sync");
    ((EditText) feedback.findViewById(R.id.mobihelp_feedback_description)).setText("It never syncs");
    shadowOf(feedback).clickMenuItem(R.id.mobihelp_menu_item_send_feedback);
    TestHost.runServices();
    // An agent reply on the new ticket is what the next visit must count as unread.
    server.agentReply(server.getTickets().get(0).displayId, "Try Sync now");

    // Next visit: the row shows, with one unread reply
    home = showSupport(null);
    TestHost.awaitLoaders();
    conversations = home.findViewById(R.id.mobihelp_support_my_conversations_group);
    assertEquals(View.VISIBLE, conversations.getVisibility());
    TextView badge = (TextView) home.findViewById(R.id.mobihelp_support_unread_count_view);
    assertEquals(View.VISIBLE, badge.getVisibility());
    assertEquals("1", badge.getText().toString());
    conversations.performClick();
    assertEquals(TicketListActivity.class.getName(), nextScreen());
  }

  @Test
  public void backFromAFolderUnderTheContactUsFooterReturnsToTheCategories() throws Exception {
    TestHost.init(server);
    SolutionArticleListActivity home = showSupport(null);
    ListView list = listView(home);
    // Under the contact-us footer the folder's rows keep the footer at the end, and back restores
    // the top level with the footer after it.
    click(list, 1);
    assertEquals(Arrays.asList("Creating an account", "Resetting your password", "Couldn't find an answer?"),
        rows(list));
    home.onBackPressed();
    assertFalse(home.isFinishing());
    assertEquals(HOME, rows(list).subList(0, HOME.size()));
  }

  @Test
  public void searchListsMatchesAsTheUserTypesAndCarriesTheQueryToContactUs() throws Exception {
    TestHost.init(server);
    SolutionArticleListActivity home = showSupport(null);
    ListView list = listView(home);
    Menu menu = menu(home);
    // Expanding search hides contact us in the menu; setQuery with submit false mimics typing, and
    // the matches are read once loaders settle.
    MenuItemCompat.expandActionView(menu.findItem(R.id.mobihelp_menu_item_search_solutions));
    assertFalse(menu.findItem(R.id.mobihelp_menu_item_contact_us).isVisible());
    home.searchView.setQuery("passw", false);
    TestHost.awaitLoaders();
    assertEquals(Arrays.asList("Creating an account", "Resetting your password", "I cannot sign in",
        "Couldn't find an answer?"), rows(list));
    home.searchView.setQuery("sync", false);
    TestHost.awaitLoaders();
    assertEquals(Arrays.asList("The app does not sync", "Couldn't find an answer?"), rows(list));

    home.findViewById(R.id.mobihelp_support_contact_us).performClick();
    // The footer opens feedback with the current query carried as ticket_desc.
    assertEquals("sync", open(FeedbackActivity.class).get().getIntent().getStringExtra("ticket_desc"));

    // Collapsing search restores the top-level rows and shows contact us again.
    MenuItemCompat.collapseActionView(menu.findItem(R.id.mobihelp_menu_item_search_solutions));
    assertEquals(HOME, rows(list).subList(0, HOME.size()));
    assertTrue(menu.findItem(R.id.mobihelp_menu_item_contact_us).isVisible());
  }

  @Test
  public void tagsShowMatchingArticlesOrTheOneArticleOrTheFullList() throws Exception {
    // A new user: nothing prefetched, so the interstitial waits for the first fetch
    TestHost.init(server);
    // With tags, the search item is hidden; need more help finishes this screen and opens the full
    // list.
    SolutionArticleListActivity home = showSupport(tags("login"));
    assertFalse(menu(home).findItem(R.id.mobihelp_menu_item_search_solutions).isVisible());
    home.findViewById(R.id.mobihelp_support_need_more_help).performClick();
    assertTrue(home.isFinishing());
    SolutionArticleListActivity full = open(SolutionArticleListActivity.class).get();
    TestHost.awaitLoaders();
    assertEquals(HOME, rows(listView(full)).subList(0, HOME.size()));

    // One match: straight to that article
    Mobihelp.showSolutions(app, tags("password"));
    // Here the interstitial is only built and consumed; the list it starts is opened next.
    open(InterstitialActivity.class);
    TestHost.awaitLoaders();
    home = open(SolutionArticleListActivity.class).get();
    TestHost.awaitLoaders();
    // With exactly one tagged match, the list finishes itself and opens that article, 302.
    assertTrue(home.isFinishing());
    assertEquals("302", open(SolutionArticleActivity.class).get().articleId);

    // No match: the full list
    home = showSupport(tags("billing"));
    assertEquals(HOME, rows(listView(home)).subList(0, HOME.size()));
    assertTrue(menu(home).findItem(R.id.mobihelp_menu_item_search_solutions).isVisible());
  }

  @Test
  public void votingBarSlidesInNearTheBottomAndTheConfirmedVoteIsRemembered() throws Exception {
    TestHost.init(server);
    Mobihelp.showSolutions(app);
    SolutionArticleListActivity home = open(SolutionArticleListActivity.class).get();
    TestHost.runServices();
    TestHost.awaitLoaders();
    // Position 4 opens the folder "Common problems"; its first row opens article 304.
    click(listView(home), 4);
    click(listView(home), 0);
    SolutionArticleActivity article = open(SolutionArticleActivity.class).get();
    TestHost.awaitLoaders();
    View bar = article.findViewById(R.id.mobihelp_votingview);
    assertEquals(View.GONE, bar.getVisibility());
    // A scroll to a top offset of 1000 brings the hidden bar in.
    article.webView.onScrollChanged(0, 1000, 0, 0);
    assertEquals(View.VISIBLE, bar.getVisibility());
    article.findViewById(R.id.mobihelp_upvote).performClick();
    // Voting hides the bar at once; after the services run, the server's vote pair for 304 is {1,
    // 0} and a toast thanks the user.
    assertEquals(View.GONE, bar.getVisibility());
    TestHost.runServices();
    assertArrayEquals(new int[] {1, 0}, server.getVotes(304));
    assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());

    // Next time the bar stays hidden
    article = Robolectric.buildActivity(SolutionArticleActivity.class, article.getIntent()).setup().get();
    TestHost.awaitLoaders();
    article.webView.onScrollChanged(0, 1000, 0, 0);
    assertEquals(View.GONE, article.findViewById(R.id.mobihelp_votingview).getVisibility());
  }


  /** Mobihelp.showSupport through the interstitial screen to the list it opens, loaded. */
  private SolutionArticleListActivity showSupport(ArrayList<String> tags) throws Exception {
    // The interstitial must finish once the first fetch has run; the services and loaders are
    // drained a second time because the list it opens does its own loading.
    Mobihelp.showSupport(app, tags);
    Activity interstitial = open(InterstitialActivity.class).get();
    TestHost.runServices();
    TestHost.awaitLoaders();
    assertTrue(interstitial.isFinishing());
    SolutionArticleListActivity home = open(SolutionArticleListActivity.class).get();
    TestHost.runServices();
    TestHost.awaitLoaders();
    return home;
  }

  /** The activity the last call started, built and resumed. */
  private <T extends Activity> ActivityController<T> open(Class<T> screen) {
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(screen.getName(), started.getComponent().getClassName());
    ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
    opened.add(controller);
    return controller;
  }

  /**
   * Consumes a started intent without building it, for screens a test only checks were started.
   */
  private String nextScreen() {
    return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
  }

  private static ArrayList<String> tags(String... tags) {
    return new ArrayList<String>(Arrays.asList(tags));
  }

  /** The options menu as the action bar holds it. */
  private static Menu menu(Activity activity) {
    // Menu items are read from the ActionMenuView under the decor view, so their visibility is the
    // one the action bar holds.
    return menuView(activity.getWindow().getDecorView()).getMenu();
  }

  /**
   * Depth-first search returning the first ActionMenuView, or null; the loop condition stops at
   * views that are not groups.
   */
  private static ActionMenuView menuView(View view) {
    if (view instanceof ActionMenuView) return (ActionMenuView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      ActionMenuView found = menuView(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  private static ListView listView(Activity activity) {
    return (ListView) activity.findViewById(R.id.list);
  }

  /**
   * The row view is built fresh through the adapter and clicked with the adapter's own id; loaders
   * are then awaited because a click can start a load.
   */
  private static void click(ListView list, int position) throws Exception {
    ListAdapter adapter = list.getAdapter();
    list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    TestHost.awaitLoaders();
  }

  /** The text of each row as the list shows it: its first non-empty text. */
  private static List<String> rows(ListView list) {
    List<String> rows = new ArrayList<String>();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) rows.add(text(adapter.getView(i, null, list)));
    return rows;
  }

  /**
   * Depth first: a TextView returns its text even when empty, but inside a group, empty or null
   * children are skipped, so a row yields its first non-empty text or null.
   */
  private static String text(View view) {
    if (view instanceof TextView) return ((TextView) view).getText().toString();
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      String text = text(((ViewGroup) view).getChildAt(i));
      if (text != null && text.length() > 0) return text;
    }
    return null;
  }
}
