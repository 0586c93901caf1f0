/*
 * Drives the feedback screen end to end under Robolectric: a public Mobihelp call starts
 * FeedbackActivity, each test builds it from that started intent, fills its fields, attaches an
 * image through the chooser and presses the send menu item. It then drains queued services so
 * HelpDeskServer records the ticket. Every helper consumes the Application's queue of started
 * intents in order, so a screen must be opened before an image is attached, and sends must be
 * followed by runServices before the server is inspected.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.ralrolor.mobihelp.FeedbackRequest;
import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.TestHost;
import com.ralrolor.mobihelp.cache.CacheDatabase;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.stub.HelpDeskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
 * Mobihelp.showFeedback as a new user meets it: the form, its checks, the image, the ticket on the
 * server and where the screen goes next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackFlowTest {
  private HelpDeskServer server;

  @Before
  public void setUp() throws Exception {
    // The server is started first so that each test can configure it before handing it to
    // TestHost.init.
    server = TestHost.startServer();
    // A new app process: AppConfig's preferences and the cache database outlive a test's Application.
    new AppConfig(TestHost.app()).clearAll();
    new CacheDatabase(TestHost.app()).clearAll();
    // UriBitmapTask's background work runs at execute(); its result still goes through the looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void feedbackCreatesTicketWithImageAndOpensConversation() throws Exception {
    // Set before init so the config the library reads at startup already carries the flag; the
    // second test never sets it and expects no screen to follow the send.
    server.setConfig("LAUNCH_CONVERSATION_AFTER_TICKET_CREATION", true);
    TestHost.init(server);
    Application app = TestHost.app();
    Mobihelp.setUserFullName(app, "Ann Lee");
    Mobihelp.setUserEmail(app, "ann@example.com");
    // Drains the work queued by init and the user details now, so the later count of zero after
    // the refused send measures only that send.
    TestHost.runServices();

    // The subject is padded with spaces on purpose; the ticket must arrive with it trimmed to "App
    // crashes".
    Mobihelp.showFeedback(app, new FeedbackRequest(" App crashes ", "On start"));
    FeedbackActivity activity = open();
    EditText subject = (EditText) activity.findViewById(R.id.mobihelp_feedback_subject);
    EditText description = (EditText) activity.findViewById(R.id.mobihelp_feedback_description);

    // An empty required field is refused, marked, and nothing is sent
    description.setText("  ");
    // A description of only spaces counts as empty: the error lands on that field alone, the
    // subject keeps none, and no service runs.
    shadowOf(activity).clickMenuItem(R.id.mobihelp_menu_item_send_feedback);
    assertNotNull(description.getError());
    assertNull(subject.getError());
    assertEquals(0, TestHost.runServices());
    assertTrue(server.getTickets().isEmpty());

    description.setText("On start, every time");
    // Attaching comes after the fields are fixed, and it also consumes the chooser intent so the
    // conversation intent is the next one started.
    String copy = attachImage(activity);
    shadowOf(activity).clickMenuItem(R.id.mobihelp_menu_item_send_feedback);
    TestHost.runServices();

    List<HelpDeskServer.Ticket> tickets = server.getTickets();
    assertEquals(1, tickets.size());
    HelpDeskServer.Ticket ticket = tickets.get(0);
    assertEquals("App crashes", ticket.subject);
    assertEquals("On start, every time", ticket.description);
    // Compares against the scaled copy the activity wrote, not the picked PNG, so the upload is
    // proven to be that copy.
    assertEquals(new File(copy).length(), image(ticket).bytes.length);

    // With the launch flag on, the ticket's displayId travels as a string extra alongside the
    // description the user sent, and the feedback screen finishes.
    Intent conversation = shadowOf(app).getNextStartedActivity();
    assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
    assertEquals(String.valueOf(ticket.displayId), conversation.getStringExtra("ticket_id"));
    assertEquals("On start, every time", conversation.getStringExtra("ticket_desc"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutLaunchConfigTheScreenFinishesAndRemovedImageIsDeleted() throws Exception {
    // No setConfig here, so the launch-after-ticket flag keeps its default.
    TestHost.init(server);
    Application app = TestHost.app();
    Mobihelp.showFeedback(app);
    FeedbackActivity activity = open();

    String copy = attachImage(activity);
    // Removing the attachment must delete the scaled copy and put the add icon back in place of
    // the thumbnail.
    activity.findViewById(R.id.mobihelp_feedback_remove_attachment_button).performClick();
    TestHost.runServices();
    assertFalse(new File(copy).exists());
    assertEquals(View.VISIBLE,
        activity.findViewById(R.id.mobihelp_feedback_add_attachment_icon).getVisibility());
    assertEquals(View.GONE,
        activity.findViewById(R.id.mobihelp_feedback_attachment_thumbnail).getVisibility());

    ((EditText) activity.findViewById(R.id.mobihelp_feedback_name)).setText("Bo Chen");
    ((EditText) activity.findViewById(R.id.mobihelp_feedback_email)).setText("bo@example.com");
    ((EditText) activity.findViewById(R.id.mobihelp_feedback_subject)).setText("Login");
    ((EditText) activity.findViewById(R.id.mobihelp_feedback_description)).setText("Fails");
    shadowOf(activity).clickMenuItem(R.id.mobihelp_menu_item_send_feedback);
    TestHost.runServices();

    assertEquals(1, server.getTickets().size());
    // image returns null when no upload uses the attachment param, which is how a removed image
    // shows on the ticket.
    assertNull(image(server.getTickets().get(0)));
    // Without the launch flag nothing else is started; the screen only finishes.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(activity.isFinishing());
  }

  /**
   * Scans the ticket's uploads for the attachment form param and returns the first match, or null
   * when the ticket carries no image.
   */
  private static HelpDeskServer.Upload image(HelpDeskServer.Ticket ticket) {
    for (HelpDeskServer.Upload upload : ticket.files) {
      if (upload.param.equals("helpdesk_ticket[attachments][][resource]")) return upload;
    }
    return null;
  }

  /**
   * Consumes the next started intent, checks that it targets FeedbackActivity and builds the
   * activity from that same intent so its extras reach it; setup runs it through create, start and
   * resume.
   */
  private static FeedbackActivity open() {
    Intent started = shadowOf(TestHost.app()).getNextStartedActivity();
    assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
  }

  /** Picks a real PNG through the add icon; returns the path of the scaled copy. */
  static String attachImage(Activity activity) throws Exception {
    // The add icon starts a chooser for a result.
    activity.findViewById(R.id.mobihelp_feedback_add_attachment_icon).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
    // The chooser intent also sits in the Application's started queue; taking it here keeps later
    // getNextStartedActivity calls from seeing it instead of the screen under test.
    assertEquals(pick.intent, shadowOf(TestHost.app()).getNextStartedActivity());
    // Hands back RESULT_OK with the PNG's Uri as a picker would.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pngUri()));
    // The background scaling already ran at execute; idling the looper delivers its result, which
    // sets attachmentPath and shows the thumbnail.
    TestHost.idle();
    String copy = ((FeedbackActivity) activity).attachmentPath;
    assertTrue(new File(copy).isFile());
    assertEquals(View.VISIBLE,
        activity.findViewById(R.id.mobihelp_feedback_attachment_thumbnail).getVisibility());
    return copy;
  }

  /** A small real PNG, as a picker would hand it back. */
  static Uri pngUri() throws Exception {
    // A 40 by 30 solid red bitmap written as PNG into the app's cache dir; PNG is lossless, so the
    // quality argument of 100 has no effect.
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    File file = File.createTempFile("picked", ".png", TestHost.app().getCacheDir());
    FileOutputStream out = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    return Uri.fromFile(file);
  }
}
