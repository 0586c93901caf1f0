/*
 * Stands in for the Android host under Robolectric: permissions, the battery broadcast, and the
 * delivery of MobihelpService intents and loader results that a device would run on its own. Tests
 * call startServer, then init. Afterwards runServices drains the started service intents in order,
 * and awaitLoaders waits on the support library's loader pool. Both idle the main looper, so that
 * posted results arrive.
 */
package com.ralrolor.mobihelp;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.stub.HelpDeskServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: what Android itself would do for the embedding app, and no more.
 */
public final class TestHost {
  private TestHost() {
  }

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Grants the permissions that the manifest declares, as Android does when the app is installed. */
  public static void grantPermissions() {
    Application app = app();
    try {
      // GET_PERMISSIONS fills requestedPermissions from the manifest; the app's own package is
      // always installed, so NameNotFoundException is turned into an assertion failure.
      PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
      shadowOf(app).grantPermissions(info.requestedPermissions);
    } catch (PackageManager.NameNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** The sticky battery broadcast that every device has (read by MobihelpUtils.getDeviceData). */
  public static void sendBatterySticky() {
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
    battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
    battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
    battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
    battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
    // Because it is sticky, a later registration for ACTION_BATTERY_CHANGED gets this intent back
    // even though it was sent earlier.
    app().sendStickyBroadcast(battery);
  }

  /**
   * Delivers each started service Intent to MobihelpService, in order, including those that the handlers start
   * while running, and idles the main looper after each so broadcasts and loaders deliver. Returns how many ran.
   */
  public static int runServices() {
    ShadowApplication shadowApp = shadowOf(app());
    int count = 0;
    // Idles first, so that work posted before the call can start services of its own.
    idle();
    Intent intent;
    while ((intent = shadowApp.getNextStartedService()) != null) {
      // Intents for other services are taken off the queue but neither run nor counted.
      if (MobihelpService.class.getName().equals(intent.getComponent().getClassName())) {
        // Runs the service's intent handling on the calling thread, so its effects are in place
        // when this returns.
        Robolectric.buildIntentService(MobihelpService.class, intent).create().handleIntent();
        count++;
      }
      // Idling after each intent lets broadcasts and posted results run; they may queue further
      // service intents, which the loop then picks up.
      idle();
    }
    return count;
  }

  /** Starts the help-desk server stand-in on a free loopback port, holding stubs/data/solutions.json. */
  public static HelpDeskServer startServer() throws Exception {
    HelpDeskServer server = HelpDeskServer.start();
    // A relative path, so the tests must run with the project directory as the working directory.
    InputStream data = new FileInputStream("stubs/data/solutions.json");
    try {
      server.loadSolutions(data);
    } finally {
      // Closed in finally, even when loading fails.
      data.close();
    }
    return server;
  }

  /** The embedding app's config, its domain pointing at the stand-in. */
  public static MobihelpConfig config(HelpDeskServer server) {
    return new MobihelpConfig(server.getBaseUrl(), "test_app_id", "test_app_secret");
  }

  /** Mobihelp.init as the embedding app calls it, then the service work it starts. */
  public static void init(HelpDeskServer server) {
    grantPermissions();
    sendBatterySticky();
    Mobihelp.init(app(), config(server));
    runServices();
  }

  /**
   * Lets the support loaders finish their background loads (on the support library's own thread pool) and deliver,
   * including the loads that deliveries start (fails after 10 s).
   */
  public static void awaitLoaders() throws Exception {
    // The loader pool is a public static field of ModernAsyncTask, read here by reflection.
    Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
    field.setAccessible(true);
    ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
    // A deadline of 10 000 ms from now.
    long end = System.currentTimeMillis() + 10000;
    idle();
    while (System.currentTimeMillis() < end) {
      // A finished task has posted its result; delivering it may start another load
      if (loadsDone(pool)) {
        idle();
        // Checked again after idling, because delivering a result may have submitted a new load.
        if (loadsDone(pool)) {
          return;
        }
      }
      // The short sleep lets the worker threads make progress before the next check.
      Thread.sleep(10);
      idle();
    }
    throw new AssertionError("loaders still running");
  }

  /**
   * The pool counts a task only once a worker starts it; a worker that has just taken one, or been
   * made for it, is already running, while an idle worker waits on the queue.
   */
  private static boolean loadsDone(ThreadPoolExecutor pool) {
    // Unequal counts mean a started task has not finished; for example, a task count of 3 with 2
    // completed means a load is still running.
    if (pool.getCompletedTaskCount() != pool.getTaskCount()) return false;
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Workers are found by their thread-name prefix; a RUNNABLE one may hold a task the pool has
      // not counted yet.
      if (thread.getName().startsWith("ModernAsyncTask #") && thread.getState() == Thread.State.RUNNABLE) {
        return false;
      }
    }
    return true;
  }

  /** Runs what is queued on the main looper. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
