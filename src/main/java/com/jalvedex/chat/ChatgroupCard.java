package com.jalvedex.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaThread;

import java.util.Vector;

/**
 * A chat group this user belongs to, from the group list (cmd 300) or a new group (cmd 313):
 * [roomid, picture revision, admin, name, members, member limit, desc, blocked]. admin is 1 when
 * this user manages the group, blocked is 1 when this user blocked the group's messages. Every card
 * registers itself in all, because cmd 313 keeps no reference. headrev is the revision of the
 * picture held here (-1 none, or the cached one); the picture comes by cmd 17 (op 4).
 */
public class ChatgroupCard extends PapayaCard {
	public static Vector<PapayaCard> all = new Vector<PapayaCard>();
	
	public int roomid;
	public String name;
	public String desc;
	public boolean isadmin;
	public boolean blocked;
	public boolean leaving = false;
	public Vector<UserCard> users = new Vector<UserCard>();
	public int headrev = -1;
	public byte[] headbytes;
	public boolean requested = false;
	
	public ChatgroupCard(int _roomid, int _rev, int _admin, String _name, int _count, int _max, String _desc, int _blocked){
		roomid = _roomid;
		isadmin = _admin == 1;
		name = _name;
		desc = _desc;
		blocked = _blocked == 1;
		state = 1;
		all.add(this);
	}
	
	/**
	 * A member already listed (same userid) is replaced in place, since the member list (cmd 305)
	 * is asked for each time the group is opened. Open chat and member screens are refreshed,
	 * because cmd 305 notifies nobody.
	 */
	public void add(UserCard u){
		// ref is raised before the search, so adding the same card again raises it and lowers it,
		// leaving it unchanged.
		u.ref++;
		boolean found = false;
		for (int i=0; i < users.size(); i++){
			if (users.elementAt(i).userid == u.userid){
				users.elementAt(i).ref--;
				users.setElementAt(u, i);
				found = true;
				break;
			}
		}
		if (!found) users.add(u);
		EntryActivity.papaya.notifyChattingChanged();
		if (ChatgroupMemberActivity.instance != null) ChatgroupMemberActivity.instance.notifyMembersChanged();
	}
	
	public void remove(int userid){
		for (int i=0; i < users.size(); i++){
			if (users.elementAt(i).userid == userid){
				// remove(i) returns the card taken out, whose ref is then lowered.
				users.remove(i).ref--;
				return;
			}
		}
	}
	
	/**
	 * The group is gone (left, disbanded or removed by the server): it leaves all, and its chat,
	 * if open, is closed, keeping chatting and chattinggroup in step. All of it runs on the UI
	 * thread, where the friend list recounts at once, since a list still holding the old count
	 * would ask for a row that is gone.
	 */
	public void destroy(){
		// With no friend list open, the group is only dropped on the calling thread, and the chat
		// lists are not touched.
		if (FriendActivity.instance == null) drop();
		else FriendActivity.instance.runOnUiThread(new Runnable(){
			public void run() {
				drop();
				FriendActivity.instance.group.chatgroup.notifyContentChanged();
				PapayaThread papaya = EntryActivity.papaya;
				// chatting and chattinggroup share indexes, so both lose the same entry.
				int idx = papaya.chatting.indexOf(ChatgroupCard.this);
				if (idx == -1) return;
				// The chat on screen is closed by ChatActivity instead of being removed here.
				if (ChatActivity.instance != null && idx == papaya.chattingidx){
					ChatActivity.instance.closeChat(true);
					return;
				}
				papaya.chatting.removeElementAt(idx);
				papaya.chattinggroup.removeElementAt(idx);
				// Keeps chattingidx on the same chat. For example, with chattingidx 3, removing
				// entry 1 makes it 2.
				if (papaya.chattingidx > idx) papaya.chattingidx--;
				FriendActivity.instance.group.chatting.notifyContentChanged();
				if (ChatActivity.instance != null) ChatActivity.instance.changeFocusHead();
			}
		});
	}
	
	void drop(){
		all.remove(this);
		// Lowers each member's ref, matching the raise in add.
		for (int i=0; i < users.size(); i++) users.elementAt(i).ref--;
		users.removeAllElements();
	}
	
	/**
	 * The group picture is asked for once (cmd 71, op 4, with the revision held).
	 */
	public Bitmap getheadimg() {
		// Nothing in this class resets requested, so this card asks only once, even if no picture
		// comes.
		if (!requested) {
			requested = true;
			EntryActivity.papaya.requestImage(roomid, 4, headrev);
		}
		if (headbytes != null) {
			try {
				// decodeByteArray returns null for bytes it cannot decode.
				return BitmapFactory.decodeByteArray(headbytes, 0, headbytes.length);
			} catch (Exception e) {}
		}
		return null;
	}
	
	public String getname() {
		return name;
	}
	
	public String gettimeinfo() {
		return null;
	}
	
	public String getstatus() {
		return desc;
	}
	
	public boolean search(String str) {
		// The match ignores case, and an empty str matches every group.
		return name.toUpperCase().indexOf(str.toUpperCase()) != -1;
	}
	
	public static ChatgroupCard get(int id){
		for (int i=0; i < all.size(); i++){
			ChatgroupCard card = (ChatgroupCard)all.elementAt(i);
			if (card.roomid == id) return card;
		}
		return null;
	}
}
