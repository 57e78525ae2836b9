/*
 * Tests chat groups: creating one through the Friends tab's create page, exchanging messages with
 * a peer, blocking, unblocking and leaving, the admin removing a member and disbanding, and
 * keeping a group's picture across launches. Pages open in the other-pages tab (index 6) and are
 * driven by opening the URLs their scripts would; afterwards the tests switch back to the Friends
 * tab (index 2). Peers join and talk through raw frames, the search page being reached through the
 * 400 tunnel. ChatgroupCard.all is a static list scanned by name, so group names carry nanoTime
 * digits to stay unique.
 */
package com.jalvedex.chat;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.web.App;
import com.jalvedex.web.PapayaWebActivity;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
  @After
  public void quit() {
    App.quit();
  }

  /** The page shown in the other-pages tab once it shows that text. */
  static PapayaWebActivity otherTab(String text) {
    // Waits up to 20 s for tab 6 to be current and show the text, then returns the activity kept
    // under "papaya6".
    assertTrue(App.waitFor(() -> EntryActivity.instance.currentIndex == 6 && App.texts().stream().anyMatch(t -> t.contains(text)), 20000));
    return (PapayaWebActivity) EntryActivity.instance.getLocalActivityManager().getActivity("papaya6");
  }

  /** Creates a group through the Friends tab's create page, as its script would, and comes back. */
  static ChatgroupCard create(FriendActivity f, String name) {
    ImTest.button(f.group.chatgroup, RR.string("create")).performClick();
    // The create page's script is skipped: the URL it would open, with this name and the
    // description "fans", is opened directly.
    otherTab("New group").openUrl("papaya://slideno?static_newchatgroup?name=" + name + "&desc=fans");
    assertTrue(App.waitFor(() -> card(name) != null, 10000)); // 313
    EntryActivity.instance.setCurrentTab(2);
    return card(name);
  }

  static ChatgroupCard card(String name) {
    // The first card whose name matches, or null if none does.
    for (PapayaCard c : ChatgroupCard.all) if (c.getname().equals(name)) return (ChatgroupCard) c;
    return null;
  }

  static View row(FriendActivity f, ChatgroupCard card) {
    // Opens the group so rows can be built; a row's position is its card's index in
    // ChatgroupCard.all.
    f.group.chatgroup.open();
    return f.group.chatgroup.getView(ChatgroupCard.all.indexOf(card), null);
  }

  /** The peer joins through the search page (over the 400 tunnel); returns its uid. */
  static int join(ImTest.Peer peer, ChatgroupCard card) throws Exception {
    peer.send(400, "static_searchchatgroup?join=" + card.roomid);
    // Waits for the 313 answer to the join before asking for members.
    peer.next(313);
    peer.send(305, card.roomid, 0);
    Vector members = peer.next(305);
    // The first field of the last member row is taken as the peer's uid, the newest member being
    // listed last.
    return (Integer) ((Vector) members.lastElement()).get(0);
  }

  static boolean got(PapayaCard c, String text) {
    // messages is null until the first message arrives, which counts as not received.
    return c.messages != null && c.messages.stream().anyMatch(m -> m.text.equals(text));
  }

  @Test
  public void exchangesGroupMessagesBlocksUnblocksAndLeaves() throws Exception {
    FriendActivity f = ImTest.friends("559" + System.nanoTime() % 10000000);
    PapayaThread papaya = EntryActivity.papaya;
    String name = "Band" + System.nanoTime() % 100000;
    ChatgroupCard card = create(f, name);
    // The creator is the group's admin.
    assertTrue(card.isadmin);

    row(f, card).performClick(); // lists the members (305) and opens the chat
    assertTrue(App.waitFor(() -> card.users.size() == 1 && card.users.get(0).userid == papaya.userid, 10000));
    // The tapped group is the chat shown now.
    assertSame(card, papaya.chatting.get(papaya.chattingidx));

    ImTest.Peer peer = new ImTest.Peer();
    int peerUid = join(peer, card);
    assertTrue(App.waitFor(() -> got(card, peer.phone + " joined the group"), 10000)); // 317
    peer.send(308, card.roomid, "hi group");
    assertTrue(App.waitFor(() -> got(card, peer.phone + ": hi group"), 10000)); // 309
    PapayaCard.Message hi = card.messages.lastElement(); // from the peer, not from an app
    // appID 0 marks a message from a member rather than from an app.
    assertEquals(Arrays.asList(peerUid, 0), Arrays.asList(hi.userid, hi.appID));
    RoomTest.type(f, "hi all");
    // The peer's copy nests the sender's uid, phone and text.
    assertEquals(Arrays.asList(309, card.roomid, Arrays.asList(papaya.userid, papaya.phone, "hi all")), peer.next(309));

    Button block = (Button) f.findViewById(RR.id("block"));
    block.performClick(); // the tip, then block (315)
    assertTrue(App.texts().contains(LangUtils.format(f.getString(RR.string("group_block_tip")), name)));
    App.tap(DialogInterface.BUTTON_POSITIVE);
    assertTrue(card.blocked);
    // Once blocked, the same button offers unblock.
    assertEquals(f.getString(RR.string("unblock")), block.getText().toString());
    RoomTest.type(f, "muting you"); // one can still talk; the peer's copy shows the server had the block
    // Receiving my line proves the server handled the block before the peer sends "muted".
    peer.next(309);
    peer.send(308, card.roomid, "muted");
    peer.send(305, card.roomid, 0);
    // A 305 round trip after the 308 makes sure the server handled "muted" while the block was on,
    // before the unblock.
    peer.next(305); // the server has had it too
    block.performClick(); // unblock
    assertFalse(card.blocked);
    RoomTest.type(f, "back again");
    peer.next(309);
    peer.send(308, card.roomid, "back");
    assertTrue(App.waitFor(() -> got(card, peer.phone + ": back"), 10000));
    // The line sent while blocked never reached the app.
    assertFalse(got(card, peer.phone + ": muted"));

    f.back(); // leave mode, mark the group, then its red Leave (303)
    ImTest.button(f.group.chatgroup, RR.string("leave")).performClick();
    // The row's image button marks the group, and the row then shows its Leave button.
    ContactsTest.find(row(f, card), ImageButton.class, 0).performClick();
    ContactsTest.find(row(f, card), Button.class, RR.string("leave")).performClick();
    // Leaving removes the card from both the group list and the open chats.
    assertTrue(App.waitFor(() -> !ChatgroupCard.all.contains(card) && !papaya.chatting.contains(card), 10000));
    assertEquals(papaya.phone + " left the group", peer.next(317).get(2));
    peer.s.close();
  }

  @Test
  public void theAdminRemovesAMemberFromTheInviteScreenAndDisbandsTheGroup() throws Exception {
    FriendActivity f = ImTest.friends("559" + System.nanoTime() % 10000000);
    String name = "Club" + System.nanoTime() % 100000;
    ChatgroupCard card = create(f, name);
    ImTest.Peer peer = new ImTest.Peer();
    int peerUid = join(peer, card);

    // The activity opened by create is still kept under "papaya6".
    PapayaWebActivity web = (PapayaWebActivity) EntryActivity.instance.getLocalActivityManager().getActivity("papaya6");
    web.openUrl("papaya://showchatgroupinvite~" + card.roomid); // a page's link opens the invite screen
    assertTrue(App.waitFor(() -> ChatgroupMemberActivity.instance != null && card.users.size() == 2, 10000));
    ListView members = (ListView) f.findViewById(RR.id("chatgroupmemberdeletelist"));
    assertTrue(App.waitFor(() -> members.getAdapter().getCount() == 2, 10000));
    // Rows follow card.users order, so only the peer's row is ticked.
    for (int i = 0; i < 2; i++) {
      View cell = members.getAdapter().getView(i, null, members);
      if (card.users.get(i).userid == peerUid) ((CheckBox) cell.findViewById(RR.id("selectbox"))).performClick();
    }
    f.findViewById(RR.id("chatgroupmemberleavebutton")).performClick(); // removes the ticked (306)
    // The peer receives a 306 frame that starts with the room and 0.
    assertEquals(Arrays.asList(306, card.roomid, 0), peer.next(306).subList(0, 3));
    assertEquals(1, members.getAdapter().getCount());
    f.back();

    // For the admin the row's image button opens the manage screen.
    ContactsTest.find(row(f, card), ImageButton.class, 0).performClick(); // the admin's manage screen
    f.findViewById(RR.id("editprofile")).performClick();
    otherTab("Picture of " + name);
    EntryActivity.instance.setCurrentTab(2);
    f.findViewById(RR.id("disband")).performClick();
    App.tap(DialogInterface.BUTTON_POSITIVE); // 307: the group disappears
    assertTrue(App.waitFor(() -> !ChatgroupCard.all.contains(card), 10000));
    peer.s.close();
  }
  @Test
  public void keepsAGroupsPictureInTheRecordStore() throws Exception {
    // The peer logs in before any launch, so the server is started here if it is not running.
    if (App.server == null) App.startServer();
    ImTest.Peer peer = new ImTest.Peer(); // the admin gives the group one of its photos as picture
    String name = "Pics" + System.nanoTime() % 100000;
    peer.send(400, "static_newchatgroup?name=" + name + "&desc=x");
    // The second field of the 313 answer is a vector whose first item is the new group's id.
    int gid = (Integer) ((Vector) peer.next(313).get(1)).get(0);
    byte[] pic = { 1, 2, 3, 4, 5 };
    peer.send(72, "1-1193046", 1193046, pic, "jpg");
    // Field 3 of the 71 answer to the upload is passed as the group's picture.
    peer.send(400, "static_editchatgroup?roomid=" + gid + "&pic=" + peer.next(71).get(3));
    // Waiting for the 400 answer makes sure the edit is applied before the app joins.
    peer.next(400);

    FriendActivity f = ImTest.friends("559" + System.nanoTime() % 10000000); // joins from the search page
    ImTest.button(f.group.chatgroup, RR.string("search")).performClick();
    otherTab("Find groups").openUrl("papaya://slideno?static_searchchatgroup?join=" + gid);
    assertTrue(App.waitFor(() -> card(name) != null, 10000));
    EntryActivity.instance.setCurrentTab(2);
    ChatgroupCard card = card(name);
    // Drawing the row is what makes the app ask for the picture.
    row(f, card); // drawing the row asks for the picture (71, op 4; 17 brings it)
    assertTrue(App.waitFor(() -> card.headbytes != null, 10000));
    assertArrayEquals(pic, card.headbytes);
    // Quits so the next launch has to load groups again.
    App.quit();

    ImTest.friends(null); // the next launch has it from the record store, without asking
    // A new card object with its picture, without requesting it from the server, shows the picture
    // came from the record store.
    assertTrue(App.waitFor(() -> card(name) != card && card(name) != null && card(name).headbytes != null, 10000));
    assertArrayEquals(pic, card(name).headbytes);
    assertEquals(1, card(name).headrev);
    assertFalse(card(name).requested);
    peer.s.close();
  }
}
