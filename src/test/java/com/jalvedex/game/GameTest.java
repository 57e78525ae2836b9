/*
 * Robolectric tests that drive the game screens end to end against a running server, with a second
 * socket client playing the other seat. games() launches the app, logs in and waits for the Games
 * tab's web activity. play(gid) then has the peer open a table with command 41, reads the table id
 * from the peer's command-40 reply and makes the game page follow a joingametable URL, so the app
 * joins and a CanvasActivity comes up. The fields peer, tid and me carry that state into each
 * test, and quit() closes the app and the peer's socket afterwards. Tests check results through
 * the peer's messages, the latest dialog, the engine's child views and the JavaScript last loaded
 * into the game page.
 */
package com.jalvedex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.chat.ImTest.Peer;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.view.PapayaWebDialog;
import com.jalvedex.web.App;
import com.jalvedex.web.PPYWebScript;
import com.jalvedex.web.TabsTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
  /**
   * The other player's client, created on the first play call and reused by later calls in the
   * same test, so play(4) after play() seats the same opponent at a second table.
   */
  Peer peer;
  /**
   * Id of the table joined by the most recent play call; messages to and from the peer for that
   * table carry it as element 1.
   */
  int tid;
  /**
   * The app's logged-in phone, expected after the peer's phone in the seat list of command 121.
   */
  String me;

  @After
  public void quit() throws Exception {
    App.quit();
    // Only tests that called play have a peer, hence the null check.
    if (peer != null) peer.s.close();
  }

  /** Launches, logs in as the login page would and opens the Games tab. */
  void games() {
    App.launch(new Intent());
    me = TabsTest.login();
    EntryActivity.instance.setCurrentTab(1);
    assertTrue(App.waitFor(() -> PapayaGameWebActivity.instance() != null, 10000));
  }

  CanvasActivity play() throws Exception {
    games();
    // Game 3 is the one the tests below expect: its sheet is read from res/3 and its score page is
    // static_multigamescore_3.
    return play(3);
  }

  /** A second client opens a table of that game; the app joins it as the page's Join link does. */
  CanvasActivity play(int gid) throws Exception {
    if (peer == null) peer = new Peer();
    peer.send(41, "garden", gid, 9, 1, 0);
    // The peer waits for its next command-40 message; element 1 of that reply is the new table's
    // id.
    tid = (Integer) peer.next(40).get(1);
    PapayaGameWebActivity.instance().getWebViewController().shouldOverrideUrlLoading(null, "papaya://joingametable~" + tid);
    // Both must hold, so the wait ends only when the static instance is the activity App tracks
    // for that class, not one left from an earlier game in the same test.
    assertTrue(App.waitFor(() -> CanvasActivity.instance != null && CanvasActivity.instance == App.activity(CanvasActivity.class), 10000));
    // Once the app has joined, the peer gets command 121, whose element 4 lists the seats in
    // order: the peer first, then this app's user.
    assertEquals(Arrays.asList(peer.phone, me), Arrays.asList((String[]) peer.next(121).get(4)));
    return CanvasActivity.instance;
  }

  /**
   * The text is looked up with App.texts(), not in the dialog's own views, so this only requires
   * that some dialog is showing while that text is present.
   */
  static boolean shows(String text) {
    Dialog d = ShadowDialog.getLatestDialog();
    return d != null && d.isShowing() && App.texts().contains(text);
  }

  /** What the engine draws, in game units: "w x h at x,y" for each image. */
  static List<String> drawn(GameEngine e) {
    List<String> out = new ArrayList<>();
    // Only drawBitmap(Bitmap, float, float, Paint) is recorded; drawing through other Canvas
    // methods leaves no entry. Coordinates are truncated, so a 20x20 bitmap at (290.0, 400.0)
    // gives "20x20 at 290,400".
    e.onDraw(new Canvas() {
      @Override
      public void drawBitmap(Bitmap b, float x, float y, Paint p) {
        out.add(b.getWidth() + "x" + b.getHeight() + " at " + (int) x + "," + (int) y);
      }
    });
    return out;
  }

  static String lastJS() {
    // The app's calls into the game page arrive as javascript: URLs loaded into its web view, so
    // the last loaded URL is the latest such call.
    return shadowOf(App.script(PapayaGameWebActivity.instance()).getWebView()).getLastLoadedUrl();
  }

  @Test
  public void theScriptsAlertShowsAndItsButtonCallsBackNamesAreLabelledAndBackDoesNothing() throws Exception {
    CanvasActivity canvas = play();
    assertTrue(App.waitFor(() -> shows("Pick a flower"), 10000));
    // One label per seat; index 0 is the other player's and is added to the engine view itself.
    assertTrue(App.waitFor(() -> canvas.engine.nameLabels.size() == 2, 10000));
    TextView other = canvas.engine.nameLabels.get(0);
    assertEquals(peer.phone, other.getText().toString());
    assertSame(canvas.engine, other.getParent());

    App.tap(DialogInterface.BUTTON_NEGATIVE); // "Blue": alertClicked(1, 1, "Blue") tells the table
    assertEquals(Arrays.asList(22, tid, "picked", "Blue"), peer.next(22));
    assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the button's listener closed it

    canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // A condition that never holds turns waitFor into a fixed 200 ms pause, giving any back
    // handling time to run before the check.
    App.waitFor(() -> false, 200);
    assertFalse(canvas.isFinishing());
  }

  @Test
  public void resourcesComeFromTheServerAndAreDrawn() throws Exception {
    CanvasActivity canvas = play();
    GameCache cache = EntryActivity.instance.getGameCache();
    assertTrue(App.waitFor(() -> cache.cacheFD("garden/tiles.cng") != null, 10000)); // asked for with 76, sent with 23
    assertNull(cache.cacheFD("garden/digits.fnt")); // the font is in the app's game-resources.lst
    // the sheet's tile 129, then "42" in the font
    assertEquals(Arrays.asList("20x20 at 290,400", "6x10 at 10,400", "6x10 at 16,400"), drawn(canvas.engine));
    // Expiring a name that was never cached reports false.
    assertFalse(cache.expireResource("garden/none.png"));
    // A descriptor for a file that does not exist cannot become a MediaPlayer source and returns
    // false.
    assertFalse(new PPYFileDescriptor(new File(cache.getCacheDir(), "none")).setMediaDataSource(new MediaPlayer(), null));
    // A path under game-resources names a folder among the app's assets; its first listed file
    // must open through the AssetManager.
    PPYFileDescriptor digits = (PPYFileDescriptor) new PPYFileDescriptor("game-resources/garden").subFiles().get(0); // a bundled folder's file
    assertNotNull(digits.openInput(canvas.getAssets()));

    // a sheet whose tRNS lacks the last colour's alpha gets it back as opaque, with its chunk's length and CRC
    byte[] sheet = Files.readAllBytes(new File("stubs/server/games/res/3/tiles.cng").toPath());
    // Drops only the byte at index 35: bytes 0 to 34 stay in place and bytes from 36 on shift down
    // by one, so the array is one byte shorter.
    byte[] shorter = new byte[sheet.length - 1];
    System.arraycopy(sheet, 0, shorter, 0, 35);
    System.arraycopy(sheet, 36, shorter, 35, sheet.length - 36);
    shorter[6] = 31; // the palette's length
    shorter[29] = 1; // tRNS's length
    CNG4 cng = new CNG4(shorter);
    cng.expandTrns();
    // The expected value is the 32 bytes from offset 8 of the unchanged file, so expandTrns must
    // rebuild that data exactly as it was before the byte was removed.
    assertArrayEquals(Arrays.copyOfRange(sheet, 8, 40), cng.getPalette(0));
  }

  @Test
  public void chatGoesBothWaysAndTheTablesMessagesReachTheScript() throws Exception {
    CanvasActivity canvas = play();
    Vibrator vibrator = (Vibrator) canvas.getSystemService(Context.VIBRATOR_SERVICE);
    peer.send(34, tid, "hi");
    // content is the chat list's adapter; a row reads as the sender's phone, a colon and the text.
    assertTrue(App.waitFor(() -> canvas.content.getCount() == 1, 10000));
    assertEquals(peer.phone + ": hi", ((TextView) canvas.content.getView(0, null, canvas.chat)).getText().toString());
    assertTrue(App.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 50, 10000)); // messageIn

    assertSame(canvas.engine, canvas.chat.getParent()); // a tap on the chat opens the input
    long t = SystemClock.uptimeMillis();
    // A down and an up 50 ms apart with a 2-pixel move, dispatched straight to the chat view, is
    // the tap that opens the input.
    canvas.chat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    canvas.chat.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 12, 10, 0));
    assertSame(canvas.engine, canvas.chatinput.getParent());
    canvas.chatinput.setText("hello there");
    canvas.chatinput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    // Enter sends the line and detaches the input from the engine.
    assertNull(canvas.chatinput.getParent());
    // The line goes out as a Vector of -1 and the text already prefixed with the sender's phone.
    Vector<Object> line = new Vector<>(Arrays.asList(-1, me + ": hello there"));
    assertEquals(Arrays.asList(41, tid, line), peer.next(41));
    assertEquals(Arrays.asList(22, tid, "said", me + ": hello there"), peer.next(22)); // messageOut
    // The sent line is added to the local list as well, after the received one.
    assertEquals(2, canvas.content.getCount());

    peer.send(22, tid, "Well played"); // the other player's in-game message runs the script's "message"
    assertTrue(App.waitFor(() -> shows("Well played"), 10000));
    App.tap(DialogInterface.BUTTON_POSITIVE); // its button runs the script's "seen"
    assertEquals(Arrays.asList(22, tid, "seen", "OK"), peer.next(22));
    TextView other = canvas.engine.nameLabels.get(0);
    peer.send(35, tid); // the other player leaves: the script's "leave" takes its label away
    // The leaving player's slot stays in the list but becomes null, so index 0 is not taken over
    // by another label.
    assertTrue(App.waitFor(() -> canvas.engine.nameLabels.get(0) == null, 10000));
    assertNull(other.getParent());
  }

  @Test
  public void aPageEndsTheGameThroughTheScriptWithItsScoreOrLeavingTheTable() throws Exception {
    CanvasActivity canvas = play(); // attribute 2: the score goes with 68, the server's 53 opens the score page
    assertTrue(App.waitFor(() -> shows("Pick a flower"), 10000)); // the script has started
    // Script functions get their arguments as a JSON array in a string, here the score 120.
    App.script(PapayaGameWebActivity.instance()).callPPY_("end", "[120]");
    assertTrue(App.waitFor(() -> shows(text("quitgame")), 10000));
    App.tap(DialogInterface.BUTTON_POSITIVE);
    // Confirming sends command 55 with the table id and the score.
    assertEquals(Arrays.asList(55, tid, 120), peer.next(55));
    assertTrue(App.waitFor(() -> canvas.isDestroyed() && CanvasActivity.instance == null, 10000));
    assertNull(EntryActivity.papaya.engine);
    // After the game closes, the game page is sent to game 3's score page with the table id and
    // score in its query.
    assertEquals("javascript:document.location='papaya://slidenewpage?static_multigamescore_3?tid=" + tid + "&score=120';",
        lastJS());

    // The same page and peer are reused; play(int) does not call games() again, so the game page
    // from the first round must still be open.
    CanvasActivity relay = play(4); // attribute 4: quitting leaves the table with 35, the script closes the game
    App.script(PapayaGameWebActivity.instance()).callPPY_("end", "[80]");
    assertTrue(App.waitFor(() -> shows(text("quitgame")), 10000));
    App.tap(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Arrays.asList(55, tid, 80), peer.next(55));
    // Instead of a score page, game 4 calls the page's joingametable function with the same table
    // id.
    assertEquals("javascript:joingametable(" + tid + ", 5)", lastJS());
    assertTrue(App.waitFor(() -> relay.isDestroyed() && CanvasActivity.instance == null, 10000)); // quitGameCallback
  }

  /** The text of the first page a web view under v shows, or null. */
  static String page(View v) {
    if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) return App.pageText((WebView) v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      String p = page(((ViewGroup) v).getChildAt(i));
      if (p != null) return p;
    }
    return null;
  }

  @Test
  public void pagesCallTheScriptForPanelsAndATimerThatWaitsWhileTheGameIsPaused() throws Exception {
    CanvasActivity canvas = play();
    PPYWebScript page = App.script(PapayaGameWebActivity.instance());
    page.callPPY_("profile", "[0]"); // the other player's user info over the game
    // The panel is the engine's last child, added on top of the game.
    View panel = canvas.engine.getChildAt(canvas.engine.getChildCount() - 1);
    assertTrue(App.waitFor(() -> page(panel) != null && page(panel).contains(peer.phone), 10000));
    // Child 1 of the panel is its close button.
    Button close = (Button) ((ViewGroup) panel).getChildAt(1);
    assertEquals(text("close"), close.getText().toString());
    close.performClick();
    // Closing detaches the panel from the engine.
    assertNull(panel.getParent());

    page.callPPY_("rules", "[]"); // a web page in a dialog
    assertTrue(App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PapayaWebDialog
        && page(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null
        && page(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Papaya Garden"), 10000));
    ShadowDialog.getLatestDialog().dismiss();

    page.callPPY_("later", "[300]"); // the timer's "finish" waits while the game is paused
    ShadowInstrumentation.getInstrumentation().callActivityOnPause(canvas);
    // 800 ms paused is well past the 300 ms timer, yet the game must not end while paused.
    App.waitFor(() -> false, 800);
    assertFalse(canvas.isFinishing());
    ShadowInstrumentation.getInstrumentation().callActivityOnResume(canvas);
    // On resume the waiting finish runs and the activity is destroyed.
    assertTrue(App.waitFor(() -> canvas.isDestroyed() && CanvasActivity.instance == null, 10000));
  }

  @Test
  public void aGamesFilesAreDownloadedAndItsVersionKept() throws Exception {
    games();
    PPYWebScript page = App.script(PapayaGameWebActivity.instance());
    // -1 means no version of game 3 in English is stored yet.
    assertEquals(-1, page.gameVersion_lang_(3, "en"));
    assertEquals(1, page.gameDownload_lang_name_(3, "en", "Papaya Garden"));
    // A second request while one is running is refused with -1.
    assertEquals(-1, page.gameDownload_lang_name_(3, "en", "Papaya Garden")); // one at a time
    page.gameDownloadShow();
    assertEquals(1, page.gameDownloadExists());
    // When the files are in, the page's gameDownloaded is called with the same game, language and
    // name.
    assertTrue(App.waitFor(() -> "javascript:gameDownloaded(3, 'en', 'Papaya Garden');".equals(lastJS()), 10000));
    // The stored version is now 1 and no download is running.
    assertEquals(1, page.gameVersion_lang_(3, "en"));
    assertEquals(0, page.gameDownloadExists());
    assertTrue(shows(text("downfinish")));
    byte[] file = Files.readAllBytes(new File("stubs/server/games/res/3/tiles.cng").toPath());
    // The cache holds exactly the server file's bytes, keyed by game id and file name.
    assertArrayEquals(file, EntryActivity.instance.getGameCache().data("3/tiles.cng"));
  }

  static String text(String name) {
    // Resolves a string resource by name through RR.
    return EntryActivity.instance.getString(RR.string(name));
  }
}
