package com.jalvedex.chat;

import android.graphics.Bitmap;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.ViewUtils;

import java.util.Vector;

public abstract class PapayaCard {
	public static final int MAX_MESSAGE_SIZE = 200;
	
	public Vector<Message> messages;
	public int unread;
	public int state;
	
	public abstract Bitmap getheadimg();
	public abstract String getname();
	public abstract String gettimeinfo();
	public abstract String getstatus();
	public abstract boolean search(String str);
	
	public int getstate(){
		return state;
	}
	public void setstate(int set){
		state = set;
	}
	public class Message {
		String text;
		int flag;
		int userid;
		Vector<Object> split320;
		Vector<Object> split480;
		int appID;
		public Message(String _text, int _flag, int _userid, Vector<Object> _split320, Vector<Object> _split480,int _appID){
			text = _text;	
			flag = _flag;
			userid = _userid;
			split320 = _split320;
			split480 = _split480;
			appID = _appID;
		}
	}	
	public void addMessages (final String _text, final int _flag, final int _userid, final Vector<Object> _split320, final Vector<Object> _split480, final int _appID) {
		if (messages==null) messages = new Vector<Message>();
		if (messages.size()>=MAX_MESSAGE_SIZE) messages.remove(0);
		messages.add(new Message (_text, _flag, _userid, _split320, _split480, _appID));
		unread++;
		final PapayaCard card = this;
	
		ViewUtils.postDelayed(new Runnable(){
			public void run() {
				if (unread >0 && EntryActivity.instance.msgPlayer != null) {
					if (!(card instanceof ChatroomCard || card instanceof ChatgroupCard))
						EntryActivity.instance.msgPlayer.start();
					else if (unread == 1)
						EntryActivity.instance.msgPlayer.start();
				}
			}			
		},500L);
	}
	public void removeAllmsg(){
		unread = 0;
		messages = null;
	}
}
