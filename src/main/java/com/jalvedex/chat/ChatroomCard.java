package com.jalvedex.chat;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * A public chat room from the server's room list (cmd 90: [roomid, name, current, max, admin,
 * state]); admin is 1 when this user manages the room. Every card registers itself in all,
 * because the list handler keeps no reference. users holds the members seen since entering
 * (cmds 25 and 27); each member's ref is raised while it is in the room, so UserCard's cache
 * keeps it.
 */
public class ChatroomCard extends PapayaCard {
	public static Vector<PapayaCard> all = new Vector<PapayaCard>();
	
	public int roomid;
	public String name;
	public int current;
	public int max;
	public boolean isadmin;
	public boolean allowall;
	public boolean logged;
	public long lastUpdate;
	public String rule;
	public Vector<UserCard> users = new Vector<UserCard>();
	
	public ChatroomCard(int _roomid, String _name, int _current, int _max, int _admin, int _state){
		roomid = _roomid;
		name = _name;
		current = _current;
		max = _max;
		isadmin = _admin == 1;
		state = _state;
		all.add(this);
	}
	
	/**
	 * A user already listed (same userid) is replaced in place, so a second user list after
	 * entering again does not double the members.
	 */
	public void add(UserCard u){
		// ref is raised before the search, so adding the same card again leaves its count
		// unchanged.
		u.ref++;
		for (int i=0; i < users.size(); i++){
			if (users.elementAt(i).userid == u.userid){
				users.elementAt(i).ref--;
				users.setElementAt(u, i);
				return;
			}
		}
		users.add(u);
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
	
	public Bitmap getheadimg() {
		return null;
	}
	
	public String getname() {
		return name;
	}
	
	public String gettimeinfo() {
		return null;
	}
	
	/**
	 * Users in the room out of the room's limit, e.g. "12/50".
	 */
	public String getstatus() {
		return current + "/" + max;
	}
	
	/**
	 * The match ignores case, and an empty str matches every room.
	 */
	public boolean search(String str) {
		return name.toUpperCase().indexOf(str.toUpperCase()) != -1;
	}
	
	/**
	 * Returns the first card with this roomid, or null.
	 */
	public static ChatroomCard get(int id){
		for (int i=0; i < all.size(); i++){
			ChatroomCard card = (ChatroomCard)all.elementAt(i);
			if (card.roomid == id) return card;
		}
		return null;
	}
}
