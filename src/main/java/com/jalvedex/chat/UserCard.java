package com.jalvedex.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.base.EntryActivity;

import java.util.Vector;

public class UserCard extends PapayaCard {
	
	public static final int MAX_CARD_SIZE=200;
	public static Vector<UserCard> all = new Vector<UserCard>();
	public int userid;
	public int sessionid;
	public String name;
	public int ref;
	public int headrev =-1;
	public int isadmin =0;
	public boolean requested = false;
	public UserCard(int _uid, String _name, int _sid){
		name = _name;
		userid = _uid;
		sessionid = _sid;
		all.add(this);
		if (all.size() > MAX_CARD_SIZE){
			for (int i=0; i < all.size(); i++){
				if (all.elementAt(i).ref==0) {
					all.remove(i);
					break;
				}
			}			
		}	
	}
	public int getuserid(){
		return userid;
	}
	public Bitmap getheadimg() {
		if (!requested) {
			requested = true;
			EntryActivity.papaya.requestImage(userid, 2, headrev);
		}
		if (headrev<=0) return null;
		byte[] avatar = EntryActivity.instance.getAvatarCache().loadBytesWithKey(String.valueOf(getuserid()));
		if(avatar == null) return null;
		try{
		return BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
	} catch (Exception e) {}

	return null;
	}

	public String getname() {
		return name;
	}

	public String gettimeinfo() {
		return null;
	}
	public boolean search(String _str) {
		return false;
	}
	public String getstatus() {
		return null;
	}
	public static UserCard get(int id){
		for (int i=0; i < all.size(); i++){
			UserCard card = all.elementAt(i); 
			if (card.userid == id)return card;
		}
		return null;
	}
}
