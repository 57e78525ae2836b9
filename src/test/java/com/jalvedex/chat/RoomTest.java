/*
 * Tests chat rooms: entering one after accepting its rule, talking with a peer, listing members,
 * leaving and re-entering without the rule, refusing private messages until allowed, and the admin
 * kicking a member. Rooms come from the server's room list; peers enter with a 21 frame and the
 * app enters by tapping the room's row in the Friends tab. ChatroomCard.all is cleared before each
 * test so that tapRoom waits for this run's list. type and pressMember drive the chat screen, and
 * type is used by the other chat tests as well.
 */
package com.jalvedex.chat;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.web.App;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
  /**
   * The staff room's manager phone is the one the second test logs in with, which makes the app
   * its admin.
   */
  static final int GAME_TALK = 2, STAFF = 3; // stubs/server/rooms.txt; 5551500 manages the staff room

  @Before
  public void newProcess() {
    ChatroomCard.all.clear(); // as in a new process: the test waits for its own room list
  }

  @After
  public void quit() {
    App.quit();
  }

  /** The peer enters the room; returns its own member row [uid, rev, name, presence, sid]. */
  static Vector join(ImTest.Peer peer, int room) throws Exception {
    peer.send(21, room);
    // Field 2 of the 27 answer is the member list; the peer's own row is the last.
    Vector users = (Vector) peer.next(27).get(2);
    return (Vector) users.lastElement();
  }

  /** Taps the room's row in the Friends tab's room list. */
  static ChatroomCard tapRoom(FriendActivity f, int room) {
    // Waits until the room and its rule are loaded, so the rule dialog can be shown.
    assertTrue(App.waitFor(() -> ChatroomCard.get(room) != null && ChatroomCard.get(room).rule != null, 10000));
    ChatroomCard card = ChatroomCard.get(room);
    f.group.chatroom.open();
    // The row's position is the card's index in ChatroomCard.all.
    f.group.chatroom.getView(ChatroomCard.all.indexOf(card), null).performClick();
    return card;
  }

  static boolean dialogShowing() {
    Dialog d = ShadowDialog.getLatestDialog();
    return d != null && d.isShowing();
  }

  /** Picks a row of the list dialog on top. */
  static void pick(int row) {
    ListView l = ContactsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, 0);
    // The row is passed as both position and id.
    l.performItemClick(null, row, row);
  }

  static void type(FriendActivity f, String text) {
    EditText input = (EditText) f.findViewById(RR.id("messages"));
    input.setText(text);
    // Both the down and the up of Enter are sent.
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
  }

  /** Shows the members (unless shown) and long-presses the one with that uid. */
  static void pressMember(FriendActivity f, ChatroomCard card, int uid) {
    // listuser toggles the view, so it is tapped only while members are hidden; the same list then
    // shows members in card.users order.
    if (!ChatActivity.instance.showusers) f.findViewById(RR.id("listuser")).performClick();
    ListView list = (ListView) f.findViewById(RR.id("list"));
    for (int i = 0; i < card.users.size(); i++)
      if (card.users.get(i).userid == uid) list.getAdapter().getView(i, null, list).performLongClick();
    // A long press must open the member menu.
    assertTrue(dialogShowing());
  }

  @Test
  public void entersARoomAfterItsRuleChatsWithAnotherClientAndLeaves() throws Exception {
    FriendActivity f = ImTest.friends("558" + System.nanoTime() % 10000000);
    PapayaThread papaya = EntryActivity.papaya;
    ImTest.Peer peer = new ImTest.Peer();
    join(peer, GAME_TALK);

    ChatroomCard card = tapRoom(f, GAME_TALK);
    // The room's rule is shown on first entry; the positive button accepts it.
    assertTrue(App.texts().contains("Talk about games only. Do not share your password."));
    App.tap(DialogInterface.BUTTON_POSITIVE);
    Vector in = (Vector) peer.next(25).get(2);
    // The peer is told [login, my uid, ...]; field 3, my name in the room, is checked in the next
    // message.
    assertEquals(Arrays.asList("login", papaya.userid), in.subList(0, 2));
    assertTrue(App.waitFor(() -> card.logged && card.users.size() == 2 && card.current == 2, 10000)); // 27, 91
    assertSame(card, papaya.chatting.get(papaya.chattingidx));
    assertTrue(papaya.entered.contains(GAME_TALK));

    peer.send(22, GAME_TALK, "hello room");
    assertTrue(App.waitFor(() -> card.messages != null && (peer.phone + ": hello room").equals(card.messages.lastElement().text), 10000));
    type(f, "hi peer");
    // The peer gets the room, my uid, my room name and the text.
    assertEquals(Arrays.asList(26, GAME_TALK, papaya.userid, in.get(3), "hi peer"), peer.next(26));

    f.findViewById(RR.id("listuser")).performClick(); // the users view lists both
    ListView list = (ListView) f.findViewById(RR.id("list"));
    assertEquals(2, list.getAdapter().getCount());
    f.findViewById(RR.id("listuser")).performClick();

    f.findViewById(RR.id("closechat")).performClick(); // close leaves the room
    // Closing the chat sends logout to the room.
    assertEquals(Arrays.asList("logout", papaya.userid), peer.next(25).get(2));
    assertFalse(papaya.chatting.contains(card));
    assertFalse(card.logged);

    // The room is in papaya.entered, so the rule is not asked again.
    f.group.chatroom.getView(ChatroomCard.all.indexOf(card), null).performClick(); // entered before: no rule
    assertFalse(dialogShowing());
    assertEquals("login", ((Vector) peer.next(25).get(2)).get(0));
    assertSame(card, papaya.chatting.get(papaya.chattingidx));
    peer.s.close();
    // Once the peer's socket closes, only the app remains in the room.
    assertTrue(App.waitFor(() -> card.users.size() == 1, 10000));
  }
  @Test
  public void refusesPrivateMessagesUntilAllowedAndTheAdminKicks() throws Exception {
    FriendActivity f = ImTest.friends("5551500");
    PapayaThread papaya = EntryActivity.papaya;
    ImTest.Peer peer = new ImTest.Peer();
    Vector me = join(peer, STAFF);
    int peerUid = (Integer) me.get(0), peerSid = (Integer) me.get(4);
    ChatroomCard card = tapRoom(f, STAFF);
    App.tap(DialogInterface.BUTTON_POSITIVE);
    Vector in = (Vector) peer.next(25).get(2);
    // Field 4 is the app's sid and field 3 its name, used to address private messages.
    Object appSid = in.get(4), appName = in.get(3);
    assertTrue(App.waitFor(() -> card.users.size() == 2, 10000));
    assertTrue(card.isadmin);

    peer.send(32, appSid, "psst", papaya.userid, appName); // not allowed: refused (62)
    // Without allowing, the peer's private message comes back as 34, whose field 3 ends with the
    // refusal.
    assertTrue(((String) peer.next(34).get(3)).endsWith("does not accept private messages"));

    pressMember(f, card, peerUid); // the admin's menu: home page, private chat, allow, kick
    // As admin the menu has four rows.
    assertEquals(4, ContactsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, 0).getCount());
    // Row 1 opens a private chat with the member, after which the peer's messages get through.
    pick(1);
    UserCard pc = (UserCard) papaya.chatting.get(papaya.chattingidx);
    assertEquals(peerUid, pc.userid);
    peer.send(32, appSid, "psst", papaya.userid, appName);
    assertTrue(App.waitFor(() -> pc.messages != null && "psst".equals(pc.messages.lastElement().text), 10000));
    type(f, "yes?");
    // The reply reaches the peer as 37 with the text under -1.
    assertEquals(Arrays.asList(37, appSid, papaya.userid, appName, Arrays.asList(-1, "yes?")), peer.next(37));
    f.findViewById(RR.id("closechat")).performClick(); // back to the room

    assertSame(card, papaya.chatting.get(papaya.chattingidx));
    f.findViewById(RR.id("privatechat")).performClick(); // private on, then off: the peer is refused again
    // Two taps turn private messages on and off again, removing the peer's uid from pvallow.
    f.findViewById(RR.id("privatechat")).performClick();
    assertFalse(papaya.pvallow.contains(peerUid));
    peer.send(32, appSid, "again", papaya.userid, appName);
    assertTrue(((String) peer.next(34).get(3)).endsWith("does not accept private messages"));

    pressMember(f, card, peerUid);
    // Row 3 is kick, confirmed by the positive button.
    pick(3);
    App.tap(DialogInterface.BUTTON_POSITIVE); // kick confirmed (48): the peer gets 56
    // Field 1 of 56 names the room, the peer's phone, the admin's uid and the peer's uid.
    assertEquals(Arrays.asList(STAFF, peer.phone, papaya.userid, peerUid), peer.next(56).get(1));
    assertTrue(App.waitFor(() -> card.users.size() == 1, 10000));
    // The room's notice is the peer's phone followed by the kick-out text.
    String kicked = peer.phone + " " + f.getString(RR.string("base_kickout"));
    assertTrue(card.messages.stream().anyMatch(m -> m.text.equals(kicked)));
    peer.s.close();
  }
}
