package com.jalvedex.chat;

import java.util.Vector;

/**
 * One IM account (protocol 0 AIM, 1 Gtalk, 2 MSN, 3 Yahoo, 4 ICQ). state is 0 signed out, 1
 * signing in, 2 signed in; id is the server's id for the signed-in account (-1 before). off holds
 * every buddy and online the ones not offline, as the list header shows "online/all" and its
 * "show all" button switches to off. vid is the list group shown for the account.
 */
public class IMObject {
	public int vid;
	public int id = -1;
	public int prot;
	public String username;
	public String password;
	public int state;
	public Vector<IMCard> online = new Vector<IMCard>();
	public Vector<IMCard> off = new Vector<IMCard>();
	
	public IMObject(int _prot, String _username, String _password){
		prot = _prot;
		username = _username;
		password = _password;
	}
	
	/**
	 * Searches off, which holds every buddy, so offline buddies are found too. Null when the
	 * address is unknown.
	 */
	public IMCard get(String u){
		for (int i=0; i < off.size(); i++){
			IMCard card = off.elementAt(i);
			if (card.name.equals(u)) return card;
		}
		return null;
	}
}
