package com.jalvedex.chat;

import android.graphics.Bitmap;

/**
 * A buddy of an IM account (cmd 6: [imId, address, nick, state, text]). The card registers itself
 * with its account, in off always and in online while its state is not 0, because the handler
 * keeps no reference. name is the address messages and pictures go to.
 */
public class IMCard extends PapayaCard {
	public IMObject account;
	public String name;
	public String nick;
	public String text;
	
	public IMCard(IMObject _account, String _name, String _nick, int _state, String _text){
		account = _account;
		name = _name;
		nick = _nick;
		text = _text;
		// Every card joins off exactly once, here; setstate then keeps online in step.
		account.off.add(this);
		setstate(_state);
	}
	
	public void setnick(String _nick){
		nick = _nick;
	}
	
	@Override
	public void setstate(int set){
		state = set;
		if (set == 0) account.online.remove(this);
		else if (!account.online.contains(this)) account.online.add(this);
	}
	
	public String getemail(){
		return name;
	}
	
	public Bitmap getheadimg() {
		return null;
	}
	
	/**
	 * The nick, or the address when the buddy has none.
	 */
	public String getname() {
		if (nick == null || nick.length() == 0) return name;
		return nick;
	}
	
	public String gettimeinfo() {
		return null;
	}
	
	public String getstatus() {
		return text;
	}
	
	/**
	 * Case-insensitive match against the shown name or the address; str must not be null.
	 */
	public boolean search(String str) {
		return getname().toUpperCase().indexOf(str.toUpperCase()) != -1 || name.toUpperCase().indexOf(str.toUpperCase()) != -1;
	}
}
