package com.jalvedex.chat;

import com.jalvedex.utils.util;

import java.util.Vector;

/**
 * The user's IM accounts. Kept in the record store as a Vector of [prot, username, password]
 * (dumps/loads); restored accounts start signed out.
 */
public class IMLib {
	public Vector<IMObject> lib = new Vector<IMObject>();
	
	public IMLib(){
	}
	
	/**
	 * By the server's id of a signed-in account.
	 */
	public IMObject get(int id){
		// Returns the first match, or null when none has that id.
		for (int i=0; i < lib.size(); i++){
			IMObject o = lib.elementAt(i);
			if (o.id == id) return o;
		}
		return null;
	}
	
	/**
	 * By the list group shown for the account; null when none matches.
	 */
	public IMObject getvid(int vid){
		for (int i=0; i < lib.size(); i++){
			IMObject o = lib.elementAt(i);
			if (o.vid == vid) return o;
		}
		return null;
	}
	
	/**
	 * An account is identified by protocol and username together.
	 */
	IMObject get(int prot, String username){
		for (int i=0; i < lib.size(); i++){
			IMObject o = lib.elementAt(i);
			if (o.prot == prot && o.username.equals(username)) return o;
		}
		return null;
	}
	
	/**
	 * Called as the login (cmd 4) is sent: a known account takes the new password, a new one is
	 * added; either is now signing in.
	 */
	public void add(int prot, String username, String password){
		IMObject o = get(prot, username);
		if (o == null){
			o = new IMObject(prot, username, password);
			lib.add(o);
		}
		else o.password = password;
		o.state = 1;
	}
	
	public void delete(IMObject o){
		lib.remove(o);
	}
	
	/**
	 * Login succeeded (cmd 5): the account takes the server's id, which no signed-out account
	 * may keep any longer.
	 */
	public void logged(int id, int prot, String username){
		IMObject o = get(prot, username);
		if (o == null) return;
		for (int i=0; i < lib.size(); i++){
			// get(id) returns the first match, so the id is cleared from any other account first.
			if (lib.elementAt(i).id == id) lib.elementAt(i).id = -1;
		}
		o.id = id;
		o.state = 2;
	}
	
	/**
	 * Login failed (cmd 5): the account is signed out again. True if it is one of ours, so the
	 * failure is shown.
	 */
	public boolean logfail(int prot, String username){
		IMObject o = get(prot, username);
		if (o == null) return false;
		o.state = 0;
		return true;
	}
	
	/**
	 * Keeps only prot, username and password. A loaded account therefore has id -1, vid 0 and no
	 * buddies until the server sends them.
	 */
	public byte[] dumps(){
		Vector<Object> v = new Vector<Object>();
		for (int i=0; i < lib.size(); i++){
			IMObject o = lib.elementAt(i);
			Vector<Object> a = new Vector<Object>();
			a.add(o.prot);
			a.add(o.username);
			a.add(o.password);
			v.add(a);
		}
		return util.dumps(v);
	}
	
	public void loads(byte[] b){
		// Replaces the whole list. The casts expect exactly the shape dumps writes: a Vector of
		// [Integer, String, String].
		Vector v = (Vector)util.loads(b);
		lib.removeAllElements();
		for (int i=0; i < v.size(); i++){
			Vector a = (Vector)v.elementAt(i);
			lib.add(new IMObject((Integer)a.elementAt(0), (String)a.elementAt(1), (String)a.elementAt(2)));
		}
	}
}
