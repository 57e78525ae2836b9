/*
 * Drives the Friends tab's one-to-one chat under Robolectric against a local server, with
 * ImTest.Peer clients on raw sockets acting as the other users. Each test launches and logs in
 * through ImTest.friends, makes peers friends by adding their phones to the contacts provider and
 * syncing, then acts on views and checks both the UI and the frames the peers receive. The helpers
 * build inputs (png) and read results back out of views, the server and the peer sockets (picture,
 * chat, texts, presence). The contacts provider is registered before each test, and the app is
 * quit after each so the next test launches afresh.
 */
package com.jalvedex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.server.StandInServer;
import com.jalvedex.web.App;
import com.jalvedex.web.PapayaWebCameraActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FriendChatTest {
  @Before
  public void phone() {
    // Registered under the "contacts" authority before any launch, so the sync in befriend has a
    // phone book to read.
    Robolectric.setupContentProvider(ContactsTest.Book.class, "contacts");
  }

  @After
  public void quit() {
    // Shuts the app down after every test; a later ImTest.friends call relaunches it.
    App.quit();
  }

  /** A picture of that size, of one colour or of random dots. */
  static byte[] png(int w, int h, boolean dots) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    // Seeded with 1, so the dotted picture is the same on every run.
    Random r = new Random(1);
    // OR-ing 0xff000000 forces full alpha, so each random dot is an opaque colour; random dots
    // compress poorly, which keeps the sent image large enough to need several chunks.
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, dots ? 0xff000000 | r.nextInt() : 0xff3366cc);
    b.compress(Bitmap.CompressFormat.PNG, 100, os);
    return os.toByteArray();
  }

  /** Makes the peers friends through the phone's contacts. */
  static void befriend(FriendActivity f, String[] names, ImTest.Peer... peers) {
    // Names and peers are paired by index, so names needs at least as many entries as peers.
    for (int i = 0; i < peers.length; i++) ContactsTest.addToPhone(names[i], peers[i].phone);
    // The sync waits until the Papaya friend group holds exactly as many entries as there are
    // peers, so the test assumes no other friends were there.
    ContactsTest.sync("synccontactsmerge", () -> f.group.papayafriend.all.size() == peers.length);
  }

  /** The picture the peer was sent, of that size: the server put its chunks (20) and last part (7) together. */
  static byte[] picture(ImTest.Peer p, int w, int h) throws Exception {
    // Skips frames until a command 3 arrives; index 2 holds the message text.
    String text = (String) p.next(3).get(2);
    assertTrue(text, text.startsWith("[Picture http://"));
    // Drops the first nine characters, "[Picture ", and the last two, leaving the URL, which is
    // then fetched in full.
    byte[] jpeg = new java.net.URL(text.substring(9, text.length() - 2)).openStream().readAllBytes();
    Bitmap b = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // Compared as lists so that a failure shows width and height together.
    assertEquals(Arrays.asList(w, h), Arrays.asList(b.getWidth(), b.getHeight()));
    return jpeg;
  }

  /** The presence the server holds for that phone's user. */
  static int presence(String phone) {
    // Reads the server's private byPhone map through reflection, then that record's presence
    // field, unboxed to int.
    return ReflectionHelpers.getField(ReflectionHelpers.<Map<String, Object>>getField(App.server, "byPhone").get(phone), "presence");
  }

  static void touch(View v) {
    // Sends a down and then an up at (0,0) with time 0, so views that react to touch events rather
    // than clicks see a full tap.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
  }

  static String name(FriendActivity f) {
    return ((TextView) f.findViewById(RR.id("friendname"))).getText().toString();
  }

  /** The texts the chat's message list shows. */
  static List<String> chat(FriendActivity f) {
    ListView lv = (ListView) f.findViewById(RR.id("list"));
    List<String> out = new java.util.ArrayList<>();
    // Each row is built fresh from the adapter with no recycled view, so rows that are off screen
    // are read too.
    for (int i = 0; i < lv.getAdapter().getCount(); i++) texts(lv.getAdapter().getView(i, null, lv), out);
    return out;
  }

  static void texts(View v, List<String> out) {
    if (v instanceof TextView) out.add(((TextView) v).getText().toString());
    // Walks child views depth first; buttons are TextViews as well, so their labels are collected
    // along with message text.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }

  @Test
  public void chatsWithFriendsInTheListAndChangesStatus() throws Exception {
    // Any data source gets empty media info, so the shadow MediaPlayer can prepare the message
    // sound without a real file.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
    // "560" plus up to seven digits of nanoTime gives each run its own phone and so its own
    // account on the server.
    String phone = "560" + System.nanoTime() % 10000000;
    FriendActivity f = ImTest.friends(phone);
    ImTest.Peer ann = new ImTest.Peer(), bob = new ImTest.Peer();
    // Ann uploads her head photo before she becomes a friend, and next(71) waits for the server's
    // 71 frame before the test goes on.
    ann.send(72, "a", 74565, png(48, 48, false), "jpg"); // Ann's head photo
    ann.next(71);
    befriend(f, new String[] { "Ann", "Bob" }, ann, bob);
    int me = EntryActivity.papaya.userid;
    PGroup friends = f.group.papayafriend;
    // Index 0 is taken to be Ann; the name assertion fails if the list order differs.
    vCard a = (vCard) friends.all.get(0);
    assertEquals("Ann", a.getname());
    assertTrue(App.waitFor(() -> a.headrev > 0, 10000)); // 71 asked, 17 answered: the row shows it
    // The row's first child is the head image; a width of 48 shows the uploaded picture was drawn.
    ImageView head = (ImageView) ((ViewGroup) friends.getView(0, null)).getChildAt(0);
    assertEquals(48, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());

    friends.getView(0, null).performClick(); // Ann's chat
    RoomTest.type(f, "hi ann");
    // The typed line reaches Ann as [3, my uid, text].
    assertEquals(Arrays.asList(3, me, "hi ann"), ann.next(3));
    // A 6 frame with -1 and then my uid carries a message to the app.
    ann.send(6, -1, me, "hello");
    assertTrue(App.waitFor(() -> chat(f).contains("hello"), 10000));
    ann.send(6, -1, me, "see [Picture "); // text ending in the picture mark: a tap opens nothing
    assertTrue(App.waitFor(() -> chat(f).contains("see [Picture "), 10000));
    ListView lines = (ListView) f.findViewById(RR.id("list"));
    // Taps the newest row, the one that ends in the bare mark.
    lines.getAdapter().getView(lines.getAdapter().getCount() - 1, null, lines).performClick();
    assertFalse(ShadowDialog.getLatestDialog() instanceof PhotoViewDialog);

    f.findViewById(RR.id("chaticon")).performClick(); // emoticons
    GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(RR.id("emoticongrid"));
    // The first emoticon's code is inserted into the input; idling the main looper lets the posted
    // change land.
    grid.performItemClick(null, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(":)", ((EditText) f.findViewById(RR.id("messages"))).getText().toString());

    bob.send(6, -1, me, "it's bob"); // a second chat opens; the arrows move between them
    assertTrue(App.waitFor(() -> EntryActivity.papaya.chatting.size() == 2, 10000));
    // From Ann's chat one tap left shows Bob's.
    touch(f.findViewById(RR.id("leftarrow")));
    assertEquals("Bob", name(f));
    assertTrue(chat(f).contains("it's bob"));
    ImTest.Peer carl = new ImTest.Peer(); // a third chat, from someone not in the list: the previews wrap around
    carl.send(6, -1, me, "carl here");
    assertTrue(App.waitFor(() -> EntryActivity.papaya.chatting.size() == 3, 10000));
    // With three chats, left from Bob's chat reaches Carl's.
    touch(f.findViewById(RR.id("leftarrow")));
    assertTrue(chat(f).contains("carl here"));
    assertEquals(View.VISIBLE, f.findViewById(RR.id("chatright")).getVisibility()); // Ann's head, next after the last
    // Two taps right undo the two taps left and come back to Ann's chat.
    touch(f.findViewById(RR.id("rightarrow")));
    touch(f.findViewById(RR.id("rightarrow")));
    assertEquals("Ann", name(f));
    // Closing removes Ann's card from chatting, which drops from three to two.
    f.findViewById(RR.id("closechat")).performClick(); // Ann's chat ends, Bob's shows
    assertEquals("Bob", name(f));
    assertEquals(2, EntryActivity.papaya.chatting.size());
    f.back();

    bob.send(6, -1, me, "still there?"); // unread on the list
    // Index 0 of chatting is taken to be Bob's card; the wait fails if it is not.
    vCard b = (vCard) EntryActivity.papaya.chatting.get(0);
    assertTrue(App.waitFor(() -> b.unread == 1, 10000));
    List<String> row = new java.util.ArrayList<>();
    texts(f.group.chatting.getView(0, null), row);
    // The first row of the chatting group shows the unread count "1".
    assertTrue(row.toString(), row.contains("1"));
    // 600 ms of main-looper time lets the delayed message sound start.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the message sound
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(EntryActivity.instance.msgPlayer).getState());

    f.findViewById(RR.id("statusbtn")).performClick(); // busy
    ListView states = ContactsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, 0);
    // Row 2 of the status list sets state 3, so rows and states are one apart.
    states.performItemClick(null, 2, 0);
    assertEquals(3, EntryActivity.papaya.state);
    assertEquals(RR.drawable("state_3"), shadowOf(((ImageView) f.findViewById(RR.id("statusbtn"))).getDrawable()).getCreatedFromResId());
    assertTrue(App.waitFor(() -> presence(phone) == 72, 10000)); // 24 reached the server

    ListView lv = (ListView) f.findViewById(RR.id("friendlist"));
    int rows = lv.getAdapter().getCount();
    friends.performClick(); // a header tap closes its group
    // Closing the header hides its two friend rows, Ann's and Bob's.
    assertEquals(rows - 2, lv.getAdapter().getCount());
    EditText search = (EditText) f.findViewById(RR.id("searchname")); // search opens it and selects Bob's row
    search.setText("bo");
    f.findViewById(RR.id("searchbtn")).performClick();
    // The search reopens the group, bringing the row count back; the idle lets the selection apply
    // before it is read.
    assertEquals(rows, lv.getAdapter().getCount());
    shadowOf(Looper.getMainLooper()).idle();
    List<String> sel = new java.util.ArrayList<>();
    texts(lv.getAdapter().getView(lv.getSelectedItemPosition(), null, lv), sel);
    assertTrue(sel.toString(), sel.contains("Bob"));
    // Closing the sockets lets the server drop the peers.
    ann.s.close();
    bob.s.close();
    carl.s.close();
  }

  @Test
  public void sendsAPictureInChunksAndShowsItAndTheListsDialogsStayItsOwn() throws Exception {
    // "561" plus digits keeps this test's account apart from the first test's.
    FriendActivity f = ImTest.friends("561" + System.nanoTime() % 10000000);
    String user = "me" + System.nanoTime() + "@talk"; // an IM account, signed in
    ImTest.addIm(f, ImTest.GTALK, user, "pw");
    // State 2 is waited for as the signed-in state before the chat starts.
    assertTrue(App.waitFor(() -> ImTest.account(user).state == 2, 10000));
    ImTest.Peer ann = new ImTest.Peer();
    befriend(f, new String[] { "Ann" }, ann);
    f.group.papayafriend.getView(0, null).performClick();
    f.findViewById(RR.id("takephoto")).performClick(); // from the gallery
    // Row 1 of the photo-source dialog is the gallery; row 0, used later, is the camera.
    ContactsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, 0).performItemClick(null, 1, 0);
    Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    byte[] picture = png(600, 400, true);
    // The picked item's URI is the pick intent's data with "7" appended; the registered supplier
    // makes the content resolver return the PNG for it.
    Uri uri = Uri.withAppendedPath(pick.getData(), "7");
    shadowOf(f.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
    // The gallery never runs here, so its result is delivered to the activity directly.
    f.onActivityResult(FriendActivity.SELECT_IMAGE, Activity.RESULT_OK, new Intent().setData(uri));

    // 600x400 arrives as 240x160 and 320x240 later as 240x180: both are scaled to width 240 with
    // their aspect kept (600*0.4=240, 400*0.4=160).
    byte[] jpeg = picture(ann, 240, 160); // several chunks
    assertTrue(jpeg.length > 512);
    // The chat's line reports the same byte count the peer downloaded.
    assertTrue(App.waitFor(() -> chat(f).contains("[File sent " + jpeg.length + " bytes]"), 10000));
    f.findViewById(RR.id("takephoto")).performClick(); // from the camera
    ContactsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, 0).performItemClick(null, 0, 0);
    Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PapayaWebCameraActivity.class.getName(), camera.getComponent().getClassName());
    // The camera's image comes back in the "bytes" extra.
    f.onActivityResult(FriendActivity.INTENT_REQUEST_CAMERA, Activity.RESULT_OK, new Intent().putExtra("bytes", png(320, 240, true)));
    picture(ann, 240, 180);
    assertTrue(App.waitFor(() -> chat(f).stream().filter(t -> t.startsWith("[File sent ")).count() == 2, 10000));

    ListView lv = (ListView) f.findViewById(RR.id("list"));
    lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick(); // the picture opens
    ImageView photo = (ImageView) ShadowDialog.getLatestDialog().findViewById(RR.id("photo"));
    assertTrue(App.waitFor(() -> photo.getVisibility() == View.VISIBLE, 10000));
    // A height of 180 shows the dialog holds the camera picture, the last one sent.
    assertEquals(180, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
    // Closed once with the positive button and once by cancel, as back would do.
    App.tap(DialogInterface.BUTTON_POSITIVE); // close
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick(); // again, left with back
    ShadowDialog.getLatestDialog().cancel();

    ImTest.Peer other = new ImTest.Peer(); // the IM account signs in elsewhere: the list's notice shows over the chat
    // Another client signs in with the same account and password; the app's session then fails and
    // the list's notice is shown while the chat is still open.
    other.send(4, ImTest.GTALK, user, "pw");
    assertTrue(App.waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), 10000));
    assertTrue(App.texts().contains(ImTest.text(RR.string("login_fail"))));
    App.tap(DialogInterface.BUTTON_POSITIVE);

    f.back(); // a message while the sound could not be loaded
    // This test sets no media info provider and msgPlayer is null here; an incoming message must
    // still be counted as unread, and the 600 ms idle must pass without the player.
    assertNull(EntryActivity.instance.msgPlayer);
    ann.send(6, -1, EntryActivity.papaya.userid, "nice");
    assertTrue(App.waitFor(() -> EntryActivity.papaya.chatting.get(0).unread == 1, 10000));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    FriendAdapter g = f.group; // the groups, in their order
    List<View> order = new java.util.ArrayList<>();
    // The adapter hands back each group header as its own view, so filtering for PGroup leaves the
    // headers in list order.
    for (int i = 0; i < g.getCount(); i++) order.add(g.getView(i, null, null));
    order.removeIf(v -> !(v instanceof PGroup));
    assertEquals(Arrays.asList(g.chatting, g.getIM(ImTest.account(user).vid), g.chatgroup, g.chatroom, g.papayafriend, g.nonpapayafriend), order);

    // The IM group's delete button opens a confirmation; yes removes the account.
    ImTest.button(f.group.getIM(ImTest.account(user).vid), RR.string("delete")).performClick(); // the list's dialog 2
    assertTrue(App.texts().contains(ImTest.text(RR.string("im_delete_confirm"))));
    App.tap(DialogInterface.BUTTON_POSITIVE);
    assertNull(ImTest.account(user));
    ann.s.close();
    other.s.close();
  }
}
