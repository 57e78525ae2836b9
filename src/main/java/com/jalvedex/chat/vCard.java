/*
 * Holds one contact as a map from integer slots to values and converts it to and from the Android
 * Contacts provider. Keys 0 to 20 are the field positions listed in si, and a few extra keys hold
 * the contact type, the registered user id and the creation time. The int/String constructor reads
 * a provider person into the slots, create writes the slots back as a new person with phone, email
 * and organization rows, and modify replaces a person by deleting and recreating it. The name,
 * phone, email and company accessors read these slots, and search, getheadimg and gettimeinfo
 * build the list and display data from them.
 */
package com.jalvedex.chat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

import java.util.HashMap;

public class vCard extends PapayaCard {
	/**
	 * Extra keys in ui, outside the 0..20 field range; REGISTER holds the user id read by
	 * hasuserid and getuserid.
	 */
	public static final int REGISTER = 100;
	public static final int GOODFRIEND = 101;
	public static final int SESSIONID = 102;

	/**
	 * The ui key for the contact type, kept negative so it cannot clash with a field index;
	 * gettype reads it as 0 when absent.
	 */
	public static final int CONTACT_TYPE 			= -1;
	
	public static final int CONTACT_TYPE_PHONE		= 0;
	public static final int CONTACT_TYPE_NOPHONE	= 1;

	public static final int STATE_LOGOFF = 0;
	public static final int STATE_LOGON = 1;
	public static final int STATE_IDLE = 2;
	public static final int STATE_BUSY = 3;
	
	//field index, start from 0
	public static final String[] si = 
	{ 
		"Family Name*", //0
		"Given Name*", //1
		"Company",	//2
		"Title",	//3
		"Telephone", //4
		"Telephone(Home)", //5
		"Telephone(Work)", //6
		"Mobile*", //7
		"Mobile(Home)", //8
		"Mobile(Work)", //9
		"Fax", //10
		"Fax(Home)", //11
		"Fax(Work)", //12
		"Email",	//13
		"Email(Home)",	//14
		"Email(Work)",	//15
		"URL",//16		
		"URL(Home)",	//17
		"URL(Work)",	//18
		"Birthday",    //19
		"Note", 	//20 Note
	};
	
	/**
	 * Linear search by exact label, so the asterisk must be included ("Mobile*" gives 7, "Mobile"
	 * gives -1); -1 means not found.
	 */
	protected static final int getsi(String label)
	{
		int n = -1;
		for(int i = 0;i<si.length;i++)
			if(si[i].equals(label))
			{
				n = i;
				break;
			}
		return n;
	}
	
	/**
	 * Field values keyed by si index or by the extra constants; the getters cast slot values to
	 * String, so field slots must hold Strings or be absent.
	 */
	public HashMap<Integer,Object> ui;
	public boolean checked;
	boolean deleting = false;
	public String status;
	public int id;
	public static final int CREATED = 200;
	public static final int MODIFIED = 201;
		
	public vCard()
	{
		this.ui = new HashMap<Integer,Object>();
		state = STATE_LOGOFF;
		online = STATE_LOGOFF;
	}

	// true when every character lies outside Latin-1 (e.g. CJK names)
	private boolean unichar(String s)
	{
		boolean en = true;
		for(int i = 0;i<s.length();i++)
		{
			char c = s.charAt(i);
			if(c <= '\u00ff')
			{
				en = false;
				break;
			}
		}
		return en;
	}
	
	/**
	 * Inserts the name first so the returned person Uri can be the parent of the phone,
	 * contact-method and organization rows added after it.
	 */
	public Uri create(int type)
	{
		ContentValues v = new ContentValues();
		v.put(Contacts.PeopleColumns.NAME, this.getname());
		ContentResolver cv = EntryActivity.instance.getContentResolver();
		Uri uri = cv.insert(Contacts.People.CONTENT_URI, v);
		int ptype = 0;
		
		
		// Slots 4 to 12 each become a phone row; slots 5, 6, 7, 11 and 12 get their matching type,
		// and 4, 8, 9 and 10 all fall to TYPE_OTHER.
		for(int i = 4;i<=12;i++)
		if(ui.containsKey(new Integer(i)))
		{
			if(i == 5)
				ptype = android.provider.Contacts.Phones.TYPE_HOME;
			else if(i == 6)
				ptype = android.provider.Contacts.Phones.TYPE_WORK;
			else if(i == 7)
				ptype = android.provider.Contacts.Phones.TYPE_MOBILE;
			else if(i == 11)
				ptype = android.provider.Contacts.Phones.TYPE_FAX_HOME;
			else if(i == 12)
				ptype = android.provider.Contacts.Phones.TYPE_FAX_WORK;
			else 
				ptype = android.provider.Contacts.Phones.TYPE_OTHER;
			// The same ContentValues is reused for every row, so it is cleared before each insert
			// to keep earlier columns from leaking in.
			v.clear();
			v.put(android.provider.Contacts.PhonesColumns.TYPE, ptype);
			v.put(android.provider.Contacts.PhonesColumns.NUMBER, (String)ui.get(new Integer(i)));
			cv.insert(Uri.withAppendedPath(uri, "phones"), v);
		}
		// Every filled slot from 13 to 18 is written as an email-kind contact method; only 14 and
		// 15 get home and work types, the rest TYPE_OTHER.
		for(int i = 13;i<=18;i++)
		if(ui.containsKey(new Integer(i)))
		{
			if(i == 14)
				ptype = android.provider.Contacts.ContactMethods.TYPE_HOME;
			else if(i == 15)
				ptype = android.provider.Contacts.ContactMethods.TYPE_WORK;
			else
				ptype = android.provider.Contacts.ContactMethods.TYPE_OTHER;
			v.clear();
			
			v.put(android.provider.Contacts.ContactMethodsColumns.KIND, android.provider.Contacts.KIND_EMAIL);
			v.put(android.provider.Contacts.ContactMethodsColumns.TYPE, ptype);
			v.put(android.provider.Contacts.ContactMethodsColumns.DATA, (String)ui.get(new Integer(i)));
			cv.insert(Uri.withAppendedPath(uri, "contact_methods"), v);
		}
		
		// A single work organization row is written when either company or title is present, with
		// only the columns that exist.
		if(ui.containsKey(new Integer(2)) || ui.containsKey(new Integer(3)))
		{

			v.clear();
			v.put(android.provider.Contacts.OrganizationColumns.TYPE,android.provider.Contacts.OrganizationColumns.TYPE_WORK);
			if(ui.containsKey(new Integer(2)))
			v.put(android.provider.Contacts.OrganizationColumns.COMPANY, (String)ui.get(new Integer(2)));
			if(ui.containsKey(new Integer(3)))
			v.put(android.provider.Contacts.OrganizationColumns.TITLE, (String)ui.get(new Integer(3)));
			cv.insert(Uri.withAppendedPath(uri, "organizations"), v);
		}
		// Only CONTACT_TYPE_PHONE contacts are added to the My Contacts group; other types stay
		// out of it.
		if(type==CONTACT_TYPE_PHONE)
		Contacts.People.addToMyContactsGroup(cv, ContentUris.parseId((uri)));
		return uri;
		
	}
	/**
	 * Replaces the person by deleting it and creating a new one, so the new contact gets a fresh
	 * provider id and id no longer points to it.
	 */
	public void modify(int id)
	{
		ContentResolver cv = EntryActivity.instance.getContentResolver();
		Uri d = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,id);
		cv.delete(d, null, null);
		create(0);
		
	}
	/**
	 * For a family name made only of characters above Latin-1, family and given names are joined
	 * with no space, family first; otherwise given comes first, as family "X" and given "Y" giving
	 * "Y X". Both empty gives "[New]".
	 */
	@Override
	public String getname() {
		String fn = (String)ui.get(new Integer(0));
		String nn = (String)ui.get(new Integer(1));
		if(fn == null) fn = "";
		if(nn == null) nn = "";
		String na;
		if(fn.length() > 0 && unichar(fn))
			na = fn+nn;
		else
			na =  nn+" "+fn; 
		na = na.trim();
		if(na.length()==0) na = "[New]";
		return na;
	}
	
	/**
	 * Tries slots 13, 14 and 15 in order and takes the first non-empty one; "~" stands for no
	 * email.
	 */
	public String getemail()
	{
		String email = (String)ui.get(new Integer(13));
		if(email == null || email.length() == 0)
			email = (String)ui.get(new Integer(14));
		if(email == null || email.length() == 0)
			email = (String)ui.get(new Integer(15));
			
		if(email == null || email.length() == 0)
			email = "~";
		return email;
	}
	
	public String getcompany()
	{
		String company = (String)ui.get(new Integer(2));
		
			
		if(company == null || company.length() == 0)
			company = "~";
		return company;
	}
	
	/**
	 * Returns the first non-empty number from slots 4 to 9 in slot order, or an empty string when
	 * there is none.
	 */
	public String gettel1()
	{
		String[] t = this.gettel();
		if(t == null || t.length == 0)
			return "";
		else
			return t[0];
	}
	/**
	 * Keeps the given map as its own ui, so later changes made through either reference show in
	 * both.
	 */
	public vCard(HashMap<Integer, Object> values) {
		this.ui = values;
		state = STATE_LOGOFF;
		online = STATE_LOGOFF;
	}
	public long seconds = -1;
	/**
	 * Fills the given name from the provider person whose id is number; the name goes to slot 1,
	 * and family name and notes are not read.
	 */
	public vCard(int number,String name)
	{
		
		ui = new HashMap<Integer,Object>();
		
		if(name == null)
			name = EntryActivity.instance.getString(RR.string("unknow"));

		ui.put(new Integer(1), name);
		
		ContentResolver cv = EntryActivity.instance.getContentResolver();

		Uri d = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,number);
		
		d = Uri.withAppendedPath(d, "phones");
		android.database.Cursor jc = cv.query(d,
				new String[]{Contacts.Phones.ISPRIMARY,Contacts.Phones.TYPE,Contacts.Phones.NUMBER}, null, null,null);
		if(jc.moveToFirst())
			do
			{
				int ptype = jc.getInt(1);
				// Phone types with no matching slot go to slot 4, as do unknown types.
				int mi = 4;
				if(ptype == android.provider.Contacts.Phones.TYPE_HOME)
					mi = 5;
				else if(ptype == android.provider.Contacts.Phones.TYPE_WORK)
					mi = 6;
				else if(ptype == android.provider.Contacts.Phones.TYPE_MOBILE)
					mi = 7;
				else if(ptype == android.provider.Contacts.Phones.TYPE_FAX_HOME)
					mi = 11;
				else if(ptype == android.provider.Contacts.Phones.TYPE_FAX_WORK)
					mi = 12;
				String v = jc.getString(2);
				// A second number of the same type moves to the first free slot from 4 to 12, so
				// two mobile numbers land in 7 and then in 4 if 4 is free.
				if(ui.containsKey(new Integer(mi)))
				{
					// no free phone slot means the number is dropped
					mi = 13;
					for(int i = 4;i<=12;i++)
					{
						if(!ui.containsKey(new Integer(i)))
						{
							mi = i;
							break;
						}
					}
				}
				if(mi <= 12)
				{
					// Dashes and spaces are stripped so "555-12 34" is stored as "5551234", which
					// hastel and search then match.
					v = v.replaceAll("-","");
					v = v.replaceAll(" ","");
					ui.put(new Integer(mi), v);
				}
			}while(jc.moveToNext());
		jc.close();
		jc.deactivate();

		d = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,number);
		
		d = Uri.withAppendedPath(d, "contact_methods");
		jc = cv.query(d,
				new String[]{Contacts.ContactMethods.ISPRIMARY,Contacts.ContactMethods.TYPE,Contacts.ContactMethods.DATA,Contacts.ContactMethods.KIND,Contacts.ContactMethods.AUX_DATA}, null, null,null);
		if(jc.moveToFirst())
			do
			{
				// only email addresses go to the email slots
				if(jc.getInt(3) != Contacts.KIND_EMAIL)
					continue;
				int mi = 13;
				int ptype = jc.getInt(1);
				if(ptype == android.provider.Contacts.ContactMethods.TYPE_HOME)
					mi = 14;
				else if(ptype == android.provider.Contacts.ContactMethods.TYPE_WORK)
					mi = 15;

				String v = jc.getString(2);
				// A clash moves the address to the first free slot from 13 to 18, which also
				// covers the URL slots 16 to 18.
				if(ui.containsKey(new Integer(mi)))
				{
					// no free slot means the entry is dropped
					mi = 19;
					for(int i = 13;i<=18;i++)
					{
						if(!ui.containsKey(new Integer(i)))
						{
							mi = i;
							break;
						}
					}
				}
				if(mi <= 18)
					ui.put(new Integer(mi), v);
			}while(jc.moveToNext());

		jc.close();
		jc.deactivate();

		d = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,number);
		d = Uri.withAppendedPath(d, "organizations");
		jc = cv.query(d,
				new String[]{Contacts.Organizations.ISPRIMARY,Contacts.Organizations.TYPE,Contacts.Organizations.COMPANY,Contacts.Organizations.TITLE}, null, null,null);
		// Each organization row overwrites slots 2 and 3 with its non-empty company and title, so
		// the last row that has a value wins.
		if(jc.moveToFirst())
			do
			{
				int ptype = jc.getInt(1);


				String v = jc.getString(2);
				if(v != null && v.length() >0)
					ui.put(new Integer(2), v);
				v = jc.getString(3);
				if(v != null && v.length() >0)
					ui.put(new Integer(3), v);				
			}while(jc.moveToNext());

		jc.close();
		jc.deactivate();
		
		this.state = STATE_LOGOFF;
		this.online = STATE_LOGOFF;

	}

	/**
	 * Returns the CREATED entry as a long when it is stored as a Long or an Integer; a missing
	 * entry or any other type gives 0.
	 */
	public long getcreated()
	{
		long k = (ui.get(new Integer(CREATED)) == null?0:0);
		if(k == 0)
		{
			Object obj = ui.get(new Integer(CREATED));
			if(obj instanceof Long)
				return ((Long)obj).longValue();
			else if(obj instanceof Integer)
				return ((Integer)obj).longValue();
		}
		return k;
	}
	/**
	 * Makes two passes over slots 4 to 9, one to size the array and one to fill it, so empty
	 * strings are skipped; faxes 10 to 12 are excluded, and null is returned when nothing is
	 * filled.
	 */
	protected String[] gettel() {
		int ti = 0;
		for(int i = 4;i<=9;i++)
			if(ui.get(new Integer(i))!= null)
			{
				String s = (String)ui.get(new Integer(i));
				if(s.length() > 0)
					ti++;
			}
		String[] number = null;
		if(ti == 0)
			number = null;
		else
		{
			number = new String[ti];
			ti = 0;
			for(int i = 4;i<=9;i++)
			if(ui.get(new Integer(i)) != null)
			{
				String s = (String)ui.get(new Integer(i));
				if(s.length() > 0)
					number[ti++] = (String)ui.get(new Integer(i));
			}
		}
		return number;
	}

	/**
	 * Joins the same non-empty slots 4 to 9 with ';' and no trailing separator, for example
	 * "123;456"; the result is empty when there are none.
	 */
	protected String gettels() {
		StringBuffer ss = new StringBuffer();
		for(int i = 4;i<=9;i++)
			if(ui.get(new Integer(i)) != null)
			{
				String s = (String)ui.get(new Integer(i));
				if(s.length() > 0)
				{
					if(ss.length() > 0)
						ss.append(';');
					ss.append((String)ui.get(new Integer(i)));
				}
			}
		return new String(ss);
	}
	
	/**
	 * Exact string match against slots 4 to 9 only, so formatting must match what the constructor
	 * stored.
	 */
	public boolean hastel(String u)
	{
		for(int i = 4;i<=9;i++)
			if(ui.get(new Integer(i)) != null)
				if(((String)ui.get(new Integer(i))).equals(u))
					return true;
		return false;
	}

	/**
	 * The name match ignores case, while the phone match is a case-sensitive substring test; an
	 * empty t matches every card because indexOf("") is 0.
	 */
	@Override
	public boolean search(String t) {
		String s = this.getname();
		if(s.toUpperCase().indexOf(t.toUpperCase()) != -1)
			return true;
		else
		{
			String[] ts = this.gettel();
			if(ts != null)
				for(int i = 0;i<ts.length;i++)
				{
					String telu = ts[i];
					if(telu.indexOf(t) != -1)
						return true;
					
				}
			return false;
		}
	}
	
	

	public int gettype()
	{
		int t = 0;
		Object o = ui.get(new Integer(CONTACT_TYPE));
		if(o != null)
			t = ((Integer)o).intValue();
		return t;
	}
	public int online;
	
	@Override
	public String getstatus()
	{
		return status;
	}
	public boolean requested = false;
	/**
	 * The image request is sent at most once per card through the requested flag, and cached bytes
	 * are decoded only once headrev is above its initial -1.
	 */
	@Override
	public Bitmap getheadimg()
	{

		Bitmap img = null;
		int uid = getuserid();
		if(uid > 0)
		{
			if(!requested)
			{
				requested = true;
				EntryActivity.papaya.requestImage(uid, 2, headrev);
			}
			if(headrev > 0)
			{
				final byte[] d = EntryActivity.instance.getAvatarCache().loadBytesWithKey(String.valueOf(uid));
				if(d != null)
					try
					{
						// A decode failure is swallowed, leaving img null, so callers must handle
						// a missing image.
						img = BitmapFactory.decodeByteArray(d, 0, d.length);
					}catch(Exception e)
					{
						
					}
			}
		}
		return img;
	}
	/**
	 * Starts at -1, which keeps getheadimg from reading the cache until a positive value is set.
	 */
	public int headrev = -1;
	public boolean friend = true;//default true
	public boolean hasuserid()
	{
		return ui.containsKey(new Integer(REGISTER))?((Integer)ui.get(new Integer(REGISTER))).intValue()>0:false;
	}
	/**
	 * The REGISTER slot must hold an Integer; -1 means no user id, and hasuserid also treats 0 or
	 * a negative value as none.
	 */
	public int getuserid()
	{
		return ui.containsKey(new Integer(REGISTER))?((Integer)ui.get(new Integer(REGISTER))).intValue():-1;
	}

	@Override
	public String gettimeinfo() {
		String timestr = null;
		
		// Unlike the other fields, seconds is a Unix time in seconds compared with the current
		// clock, and -1 means unknown, giving null.
		if(seconds == -1)
		{
			timestr = null;
		}
		else
		{
			long now = System.currentTimeMillis()/1000;
			now -= seconds;
			timestr = null;
			// Elapsed times under one second, including times in the future, show as "currently";
			// anything under a minute shows as "moment".
			if(now < 1)
				timestr = EntryActivity.instance.getString(RR.string("currently"));
			else if(now < 60)
				timestr = EntryActivity.instance.getString(RR.string("moment"));
			else if(now < 60*60)
			{
				int _now = (int)now;
				_now = _now/60;
				// Whole units are truncated, and an English "s" is added after the localized unit
				// unless the count is 1, so 7200 seconds becomes "2 hour" + "s" + " ago".
				timestr = ""+(_now)+" "+EntryActivity.instance.getString(RR.string("minute"))+
				(_now==1?"":"s")+" "+EntryActivity.instance.getString(RR.string("ago"));
			}
			else if(now < 60*60*24)
			{
				int _now = (int)now;
				_now = _now/(60*60);
				timestr = ""+(_now)+" "+EntryActivity.instance.getString(RR.string("hour"))+
				(_now==1?"":"s")+" "+EntryActivity.instance.getString(RR.string("ago"));
			}
			else if(now < 60*60*24*30)
			{
				int _now = (int)now;
				_now = _now/(60*60*24);
				timestr = ""+(_now)+" "+EntryActivity.instance.getString(RR.string("day"))+
				(_now==1?"":"s")+" "+EntryActivity.instance.getString(RR.string("ago"));
			}
			else
			{
				int _now = (int)now;
				// Months are counted as 30 days, so 90 days gives 3 months.
				_now = _now/(60*60*24*30);
				timestr = ""+(_now)+" "+EntryActivity.instance.getString(RR.string("month"))+(_now==1?"":"s")+" "+
				EntryActivity.instance.getString(RR.string("ago"));
			}
		}
		return timestr;
	
	}

	
}
