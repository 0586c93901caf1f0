/*
 * Drives the library as an embedding app would: it starts a HelpDeskServer and initialises
 * Mobihelp against its base URL. It then opens the solutions, support, feedback and conversations
 * screens and the app-rate dialog through the public calls. Each public call only records a
 * started activity Intent; open() turns the next one into a built activity and runs the queued
 * service work and loaders. print then walks the resulting view tree to standard output. The
 * server is stopped in a finally block, so a failing step doesn't leave it running.
 */
package com.ralrolor.mobihelp.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolor.mobihelp.FeedbackRequest;
import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.TestHost;
import com.ralrolor.mobihelp.stub.HelpDeskServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: an app embedding the library, with Robolectric standing in for Android and the help-desk
 * stand-in (stubs/) for the server. It opens each screen through Mobihelp's public calls and prints what it shows.
 * Run: mvn -B -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    HelpDeskServer server = TestHost.startServer();
    try {
      System.out.println("Help-desk stand-in at " + server.getBaseUrl());
      // Permissions and the battery sticky broadcast are put in place before init. runServices
      // afterwards handles the requests init queued, so they have run before any screen opens.
      TestHost.grantPermissions();
      TestHost.sendBatterySticky();
      Mobihelp.init(app, new MobihelpConfig(server.getBaseUrl(), "example_app_id", "example_app_secret"));
      TestHost.runServices();

      Mobihelp.showSolutions(app);
      print("showSolutions", open());

      Mobihelp.showSupport(app, new ArrayList<String>(Arrays.asList("login")));
      open(); // the interstitial routes on
      print("showSupport [login]", open());

      Mobihelp.showFeedback(app, new FeedbackRequest("Sync fails", "Since the last update nothing syncs."));
      print("showFeedback", open());

      Mobihelp.showConversations(app);
      print("showConversations", open());
      // Opening the conversations screen may start one more activity. That Intent is taken from
      // the queue only to report its class; it is not built.
      Intent onTop = shadowOf(app).getNextStartedActivity();
      if (onTop != null) {
        System.out.println("  (opens on top: " + onTop.getComponent().getShortClassName() + ")");
      }

      // showAppRateDialog takes an Activity, so a bare one is built and set up first. The dialog
      // is then fetched as the latest AlertDialog.
      Activity host = Robolectric.buildActivity(Activity.class).setup().get();
      Mobihelp.showAppRateDialog(host);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      System.out.println("== showAppRateDialog: " + shadowOf(dialog).getTitle());
      System.out.println("  " + shadowOf(dialog).getMessage());
      for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
          DialogInterface.BUTTON_NEGATIVE}) {
        System.out.println("  [" + dialog.getButton(which).getText() + "]");
      }
    } finally {
      server.stop();
    }
  }

  /** Builds the screen the last call started, as Android would, and lets its service work and loaders finish. */
  @SuppressWarnings("unchecked")
  private static Activity open() throws Exception {
    // Precondition: the previous public call must have started an activity, because the Intent is
    // used unchecked.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // The component's class name is loaded reflectively, so any library activity can be built
    // without naming it here.
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
    // Service requests the screen queued while being set up are handled before pending loaders are
    // awaited.
    TestHost.runServices();
    TestHost.awaitLoaders();
    return activity;
  }

  private static void print(String call, Activity screen) {
    // Assumes every library screen is an ActionBarActivity; the cast fails for any other kind.
    CharSequence title = ((ActionBarActivity) screen).getSupportActionBar().getTitle();
    System.out.println("== " + call + ": " + screen.getClass().getSimpleName() + " \"" + title + "\"");
    print(screen.findViewById(android.R.id.content), "  ");
  }

  /** Prints the visible texts under a view: list rows one a line, fields as "hint: text". */
  private static void print(View view, String indent) {
    // A view that is not VISIBLE is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // AdapterView is tested before the ViewGroup branch because it is a ViewGroup. Its rows come
    // from the adapter, each built fresh with no recycled view and printed as one line.
    if (view instanceof AdapterView) {
      Adapter rows = ((AdapterView<?>) view).getAdapter();
      for (int i = 0; rows != null && i < rows.getCount(); i++) {
        StringBuilder row = new StringBuilder();
        texts(rows.getView(i, null, (ViewGroup) view), row);
        System.out.println(indent + "- " + row);
      }
    } else if (view instanceof EditText) {
      // EditText is tested before TextView, which it extends, so fields print as "hint: text" even
      // when the text is empty.
      System.out.println(indent + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
    } else if (view instanceof TextView) {
      // Labels with no text are left out rather than printed as blank lines.
      if (((TextView) view).getText().length() > 0) {
        System.out.println(indent + ((TextView) view).getText());
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent);
      }
    }
  }

  /**
   * Collects the non-empty visible texts of one row in tree order, joined with " | ". For example,
   * a row with a title view and a date view prints as "Title | Date".
   */
  private static void texts(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }
}
