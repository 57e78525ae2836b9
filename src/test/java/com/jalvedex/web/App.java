package com.jalvedex.web;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.server.StandInServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test host: runs the stand-in server, launches EntryActivity as the launcher would, starts the
 * activities the app asks for, destroys those that finish, and runs the main looper while waiting.
 */
public class App {
  /**
   * Shared by every test in the JVM, started on the first launch and replaced by content().
   */
  public static StandInServer server;
  /**
   * Controllers in start order. After launch, index 0 is the entry activity, which host() and
   * texts() read.
   */
  static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

  public static void startServer() {
    try {
      server = StandInServer.start(1237, 80, new File("target/standin-data"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** A copy of the stand-in server's content for a test to change: the next launch starts the server on it. */
  public static Path content(String name) throws IOException {
    Path content = new File("target/" + name).toPath();
    Path from = new File("stubs/server").toPath();
    try (Stream<Path> files = Files.walk(from)) {
      for (Path f : (Iterable<Path>) files::iterator) {
        Path to = content.resolve(from.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(to);
        else Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    System.setProperty("standin.content", content.toString());
    // Stops the running server so the next launch starts it on the new content.
    if (server != null) stopServer();
    return content;
  }

  public static void stopServer() {
    server.stop();
    server = null;
  }

  /**
   * running is cleared without destroying what it held, so the previous test must have called
   * quit().
   */
  public static EntryActivity launch(Intent intent) {
    if (server == null) startServer();
    if (System.getProperty("log") != null) ShadowLog.stream = System.out;
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE);
    running.clear();
    ActivityController<EntryActivity> c = Robolectric.buildActivity(EntryActivity.class, intent).setup();
    running.add(c);
    return c.get();
  }

  /** Runs the main looper and the activity host until the condition holds or ms pass. */
  public static boolean waitFor(BooleanSupplier condition, long ms) {
    // The condition is checked at least once, even with ms of 0. Interruption gives false as if
    // time ran out.
    long end = System.currentTimeMillis() + ms;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      host();
      if (condition.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }

  /**
   * Requests for a result are read first, so the activity started for one below can be matched to
   * its caller.
   */
  static void host() {
    Application app = RuntimeEnvironment.getApplication();
    Intent i;
    IntentForResult r;
    // Only the first running activity's for-result starts are seen; they are keyed by Intent
    // identity, matched against the same object below.
    while (!running.isEmpty() && (r = ((ShadowActivity) Shadow.extract(running.get(0).get())).getNextStartedActivityForResult()) != null)
      requests.put(r.intent, r.requestCode);
    while ((i = shadowOf(app).getNextStartedActivity()) != null) {
      if (i.getComponent() == null) continue; // another app's screen (a gallery): the test answers it with result()
      try {
        Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        // Taken before the new activity is added, since top() would then return the new one.
        Activity caller = top();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i).setup();
        running.add(c);
        if (requests.containsKey(i)) callers.put(c.get(), new Object[] {caller, requests.remove(i)});
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      try {
        Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
        // Each service is created and given one start command, with startId 1. It is never stopped
        // here.
        Robolectric.buildService(cls, i).create().startCommand(0, 1);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) loaded(root);
    // Iterates over a copy because finished controllers are removed during the loop.
    for (ActivityController<? extends Activity> c : new ArrayList<>(running))
      if (c.get().isFinishing() && !c.get().isDestroyed()) {
        running.remove(c);
        c.pause().stop().destroy();
        Object[] caller = callers.remove(c.get());
        // The result is handed back after the finished activity is destroyed, as on the platform.
        if (caller != null) result((Activity) caller[0], (Integer) caller[1], c.get());
      }
  }

  /** The WebView's part: a page handed to a web view finishes loading, as a browser would report it. */
  static void loaded(View v) {
    if (v instanceof WebView) {
      ShadowWebView w = shadowOf((WebView) v);
      ShadowWebView.LoadDataWithBaseURL data = w.getLastLoadDataWithBaseURL();
      String url = w.getLastLoadedUrl();
      String page = null;
      if (data != null && pages.put((WebView) v, data) != data) page = data.baseUrl;
      if (url != null && !url.startsWith("javascript:") && !url.equals(urls.put((WebView) v, url))) page = url;
      if (page != null && w.getWebViewClient() != null) {
        w.getWebViewClient().onPageStarted((WebView) v, page, null);
        w.getWebViewClient().onPageFinished((WebView) v, page);
      }
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) loaded(((ViewGroup) v).getChildAt(i));
    }
  }

  /**
   * Weak keys, so web views that go away are not held by these maps.
   */
  static final Map<WebView, Object> pages = new WeakHashMap<>();
  static final Map<WebView, String> urls = new WeakHashMap<>();

  /**
   * Identity maps: lookups must hit the same Intent and Activity objects, not equal ones.
   */
  static final Map<Intent, Integer> requests = new IdentityHashMap<>();
  static final Map<Activity, Object[]> callers = new IdentityHashMap<>();

  /** The activity on top: the newest one running, or the entry activity's current tab. */
  static Activity top() {
    if (running.isEmpty()) return null;
    Activity a = running.get(running.size() - 1).get();
    return a instanceof EntryActivity ? ((EntryActivity) a).getLocalActivityManager().getCurrentActivity() : a;
  }

  /** Hands a finished activity's result back to the one that asked for it, as the platform does. */
  static void result(Activity caller, int requestCode, Activity finished) {
    try {
      // onActivityResult is protected, hence reflection.
      Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
      m.setAccessible(true);
      m.invoke(caller, requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** The running activity of that class, or null. */
  public static <T extends Activity> T activity(Class<T> cls) {
    for (ActivityController<? extends Activity> c : running)
      if (cls.isInstance(c.get())) return cls.cast(c.get());
    return null;
  }

  /** The Papaya bridge of the page on top in that web activity, as its JavaScript sees it. */
  public static PPYWebScript script(PapayaWebActivity a) {
    // The wait's result is not checked. If no web view appears, the next line throws.
    waitFor(() -> a.getWebViewController().webView() != null, 20000); // the page's script runs once its page is up
    return a.getWebViewController().webView().getPapayaScript();
  }

  /** Taps a button (DialogInterface.BUTTON_POSITIVE, …) of the dialog on top. */
  public static void tap(int which) {
    String[] ids = { "dialog_button_positive", "dialog_button_negative", "dialog_button_neutral" };
    // The button constants are -1, -2 and -3, so -which - 1 gives index 0, 1 or 2.
    ShadowDialog.getLatestDialog().findViewById(RR.id(ids[-which - 1])).performClick();
  }

  /** Closes the app as leaving it would, and leaves the host empty. */
  public static void quit() {
    // Runs pending tasks first, then destroys activities newest first.
    shadowOf(Looper.getMainLooper()).idle();
    Thread papaya = EntryActivity.papaya;
    for (int n = running.size() - 1; n >= 0; n--) {
      ActivityController<? extends Activity> c = running.get(n);
      if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }
    running.clear();
    try {
      if (papaya != null) papaya.join(5000); // the app's thread ends, with the last frames it handles
    } catch (InterruptedException e) {
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The texts on screen: the entry activity's window and any dialog showing. */
  public static List<String> texts() {
    List<String> out = new ArrayList<>();
    // Needs a launched app: with nothing running, get(0) throws. Only the latest dialog is read.
    collect(running.get(0).get().getWindow().getDecorView(), out);
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
    return out;
  }

  /** The text a page shows: its HTML without scripts and tags, one line a block. */
  public static String pageText(WebView v) {
    // "<p>Hi <b>there</b></p>" gives "Hi there": block tags become line breaks, other tags go and
    // blank lines collapse.
    return shadowOf(v).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<(script|head).*?</\\1>", "")
        .replaceAll("(?i)<(br|p|li|h\\d|div|tr)[^>]*>", "\n").replaceAll("<[^>]*>", "").replaceAll("[ \t]+", " ")
        .replaceAll("\n\\s*\n+", "\n").trim();
  }

  static void collect(View v, List<String> out) {
    // A hidden view hides its whole subtree.
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) out.add(pageText((WebView) v));
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }
}
