/*
 * Runs as the background thread that owns the server connection, keeps the client's contact, chat
 * and chat-room state in memory, and stores parts of it under fixed storage keys through util.
 * run() connects, logs in from stored credentials (login → trylogin sends command 0), then loops:
 * it receives one message per pass, hands it to a registered CmdHandler or to the built-in switch
 * in handleCommand, and drives the game engine timer about every 50 ms. The contact lists all, old
 * and waitadd, the parallel chatting/chattinggroup lists and the revision counter are shared
 * between that loop, the contact sync threads and UI callbacks. Command handling and the sync
 * threads both lock this object. UI changes are posted to the activities' UI threads rather than
 * made here.
 */
package com.jalvedex.base;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.ChatgroupCard;
import com.jalvedex.chat.ChatroomCard;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.chat.IMCard;
import com.jalvedex.chat.IMLib;
import com.jalvedex.chat.IMObject;
import com.jalvedex.chat.PGroup;
import com.jalvedex.chat.PapayaCard;
import com.jalvedex.chat.UserCard;
import com.jalvedex.chat.vCard;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameEngine;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.net.vConnector;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.PapayaWebActivity;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class PapayaThread extends Thread implements vConnector.Delegate
{
  /**
   * Runs once at class load and logs the configured source value, which trylogin and relogin also
   * send in the login command.
   */
  static
  {
    LogUtils.w("PapayaThread static source: " + PapayaConfig.source);
  }

  /**
   * Port that connect() pairs with host; only host can change at run time, through server command
   * 201.
   */
  private static final int serverport = 1237;

  static final int invitetotal = 2;

  /**
   * Both values go out in every login command 0, sent from trylogin and relogin.
   */
  public static final int version = 142;
  public static final int model = 6;

  public static final String rmsgameversion = "papayagameversion";
  public static final String rmspressmenucnt = "rmspressmenucnt";

  /**
   * Storage keys used with util.exist/read/write/del; logout deletes all of them except rmsentered
   * and rmschatgroupcache, so room entry history and cached chat-group avatars outlive a logout.
   */
  final String rmscontact = "papayacontact1";
  final String rmslogin = "papayaaccount1";
  final String rmsim = "papayaim1";
  final String rmsfact = "papayafact";
  final String rmsregister = "papayaregister";
  final String rmsorder = "papayacontactorder";
  final String rmsgameguide = "papayagameguide";
  final String rmsentered = "papayaentered1";
  final String rmsmyface = "papayamyface";
  final String rmschatgroupcache = "papayachatgroupcache";

  /**
   * While true, run() only sleeps 100 ms per pass and neither receives nor reconnects; it is set
   * when a connect attempt fails.
   */
  protected boolean paused = false;

  /**
   * Set by aftersync after a good login and cleared by logout; saverms writes nothing unless it is
   * true, and a reconnect in run() calls trylogin only when it is true.
   */
  protected boolean logged = false;

  /**
   * Sort key handed to insertContact and util.sortsAfter for every reinsertion into all; stored
   * under rmsorder by saverms and read back in trylogin.
   */
  int order = 0;
  static int unreadmail = 0;
  /**
   * Replaced with a new connector on every connect() call; send() logs an error instead of sending
   * while it is null.
   */
  public vConnector con;

  public int userid;
  public String dispname;
  public String sessionid;

  public Bitmap headimg;
  public int headrev;

  public String prompt;
  public String result;
  public int result2;
  public String svalue;
  public String[] svalue2;

  byte[] getphoto;
  Bitmap[] icons;
  Bitmap[] img;
  Vector sr;
  String srname;
  String newaddr;

  public int gender = -1;
  public String bday = null;
  public int state = 1;

  long idleInterval = 180000;

  /**
   * Holds the IM accounts; serialized to rmsim by saverms and restored in loadrms.
   */
  public IMLib imlib = new IMLib();
  public byte[] cameraReturn;

  /**
   * Last status list from command 16, kept as flat groups of four values per user.
   */
  Vector miniblog = null;

  Vector homegame = new Vector();
  Vector games = new Vector();
  public Vector pvallow = new Vector();
  /**
   * Both maps are keyed by chat-group room id and filled from rmschatgroupcache in loadrms;
   * command 300 copies the cached revision and bytes into each new ChatgroupCard so the avatar is
   * there before the server resends it.
   */
  HashMap chatgroupheadrev = new HashMap();
  HashMap chatgroupheadbytes = new HashMap();

  /**
   * User id to display name, filled by command 57; command 3 uses it to name a temporary card for
   * a sender who is in neither the contacts nor the chat list.
   */
  HashMap unknowns = new HashMap();
  Vector gaminvite = new Vector(), iconVector = new Vector(), emoticonV = new Vector();

  /**
   * Status text or object set by command handlers and the login path, and cleared to null when a
   * step finishes.
   */
  Object info = null;
  int query = 0;
  protected int cid = -1;
  static int tick = 0;
  int showscroll = 10;

  /**
   * imgtag wraps an image index, so splitStringwithE looks for "[~0~]" through "[~26~]" as inline
   * images.
   */
  public static String[] fonttag = new String[] { "(~", "~)" }, imgtag = new String[] { "[~", "~]" };

  /**
   * Server host used by connect(); command 201 replaces it and reconnects.
   */
  String host = PapayaConfig.DEFAULT_HOST;
  String pport = "";
  String[] protocol;
  /**
   * checkgametime sends command 36 for gameroomid once gametime is at least 15000 ms old, then
   * resets gametime to 0 and the room to -3.
   */
  long gametime = 0;
  int gameroomid = -3;
  boolean admin = false;
  Vector adminroom = new Vector();
  public int h, w;
  public GameEngine engine = null;
  /**
   * Stored by saveGameGuide and restored by loadrms.
   */
  public HashMap<Integer, Integer> displayGuide = new HashMap<Integer, Integer>();

  Uri contactUri;

  /**
   * Request codes passed to startActivityForResult by sendLocal, newContact and viewContact.
   */
  final int SELECT_IMAGE = 2;
  final int PICK_CONTACT_REQUEST = 3;
  final int VIEW_CONTACT_REQUEST = 4;
  final int UPLOAD_PICASA_PHOTO = 5;

  /**
   * Handlers registered per command number; handleCommand consults this map first and skips its
   * own switch when an entry exists. It has its own lock because registration can happen from
   * other threads while commands are being handled.
   */
  private HashMap<Integer, CmdHandler> cmdMap = new HashMap<Integer, CmdHandler>(100);
  /**
   * Listeners are held weakly so registering here does not keep them alive; setSessionId drops
   * entries whose listener was collected.
   */
  private final ArrayList<WeakReference<PPYConnectionDelegate>> connectionDelegates = new ArrayList<WeakReference<PPYConnectionDelegate>>(8);

  /**
   * chatting and chattinggroup are parallel lists: every add in this class appends to both in the
   * same order, so the group at index i belongs to the card at index i.
   */
  public Vector<PapayaCard> chatting = new Vector<PapayaCard>(); // for chatting list
  public Vector<PGroup> chattinggroup = new Vector<PGroup>(); // for chatting list
  /**
   * Index into chatting of the conversation in focus; sendPictureFinal sends to this entry and
   * command 37 refreshes the chat view only when it matches.
   */
  public int chattingidx = 0;
  /**
   * Contact-list revision sent in the login command; each contact upload, edit or delete sent from
   * here increments it, and command 2 replaces it with the server's value.
   */
  int revision = 0;

  /**
   * Contact cards kept sorted by order; handlers remove a card and reinsert it with insertContact
   * whenever a field that may affect its position changes.
   */
  public Vector<vCard> all = new Vector<vCard>();
  /**
   * old holds the cards as last known on the server, used by syncContacts and exportContacts to
   * tell device edits from server deletions; waitadd holds cards sent with command 17 that still
   * wait for a server id, matched first in first out by command 1.
   */
  Vector<vCard> old = new Vector<vCard>(), waitadd = new Vector<vCard>();
  /**
   * Update lists queued by command 7 and applied, together with the update list inside the
   * message, when command 2 arrives.
   */
  Vector updates = new Vector();
  String invphone = null, firstn = null, last = null, countrycode = null, actcode = null;
  public String phone = null;
  public byte[] pass = null;
  boolean waitcmd = false, first = false, register = false;
  public boolean firstSignin = false;
  String aphone = null;
  public String status = null;
  int sel = 0;
  int uiid;
  boolean needhelpexit = false, needquit = false, keyevent = false;

  /**
   * Room ids persisted under rmsentered; command 90 leaves these rooms out of the command 81
   * request it builds.
   */
  public Vector<Integer> entered = new Vector<Integer>();
  protected String call1 = null, call2 = null;
  /**
   * Starts as a resource string, which needs EntryActivity.instance to exist before construction;
   * the constructor, command 36 and saverms may then replace or store it.
   */
  String funnyfact = getstring(RR.string("base_fpapaya"));
  protected long timer;
  /**
   * Time the last loop pass woke up; run() aims each pass to start 50 ms after it unless the
   * engine moves the target.
   */
  long lastt = 0; // last clock for use timer
  Vector lphonec;
  /**
   * Paint used by the font measuring helpers.
   */
  public Paint font = new Paint();

  int sel02 = 0;
  int sel03 = 0;
  int sel04 = 0;

  public int lw = 320;
  public int lh = 480;
  boolean inpaint = false;

  /**
   * Replaces funnyfact with the stored value when a readable record exists; a record that fails to
   * parse sets it to an empty string, while a null read keeps the resource string.
   */
  public PapayaThread()
  {
    super();

    if (util.exist(rmsfact))
    {

      byte[] fb = util.read(rmsfact);
      if (fb == null)
      { /* don't change */
      }
      else
      {
        try
        {
          Vector fact = (Vector) util.loads(fb);
          funnyfact = (String) fact.elementAt(0);
        }
        catch (Exception ex)
        {
          funnyfact = "";
        }
      }
    }
  }

  String getstring(int strid)
  {
    return EntryActivity.instance.getString(strid);
  }

  /**
   * Writes the flat record that trylogin reads back: revision, then old's count with an id and ui
   * map per card, then all's count with an id, ui map, avatar slot and headrev per card.
   */
  void savecontacts()
  {
    int i;
    Vector s = new Vector();
    s.addElement(new Integer(revision));
    s.addElement(new Integer(old.size()));
    for (i = 0; i < old.size(); i++)
    {
      vCard v = old.elementAt(i);
      s.addElement(new Integer(v.id));
      s.addElement(v.ui);
    }

    s.addElement(new Integer(all.size()));
    for (i = 0; i < all.size(); i++)
    {
      vCard v = all.elementAt(i);
      s.addElement(new Integer(v.id));
      s.addElement(v.ui);
      // The avatar slot is always written as null, so each entry of all keeps four values;
      // trylogin skips a null slot, and avatars come from the avatar cache instead.
      s.addElement(null);
      s.addElement(new Integer(v.headrev));

    }

    util.write(rmscontact, util.dumps(s));
  }

  /**
   * Linear search of all by local card id; returns the first match or null.
   */
  vCard existid(int id)
  {
    vCard v;
    for (int i = 0; i < all.size(); i++)
    {
      v = all.elementAt(i);
      if (v.id == id) return v;
    }
    return null;
  }

  /**
   * Matches on getuserid rather than the local id, so it finds the server user behind a contact;
   * the first match wins when several cards share a user.
   */
  public vCard existuserid(int id)
  {
    vCard v;
    for (int i = 0; i < all.size(); i++)
    {
      v = all.elementAt(i);
      if (v.getuserid() == id) return v;
    }
    return null;
  }

  /**
   * Looks only at chat entries that are vCards, which is how temporary cards for unknown senders
   * are found after command 3 added them.
   */
  vCard existuseridchatting(int id)
  {
    vCard v;
    for (int i = 0; i < chatting.size(); i++)
    {
      if (!(chatting.elementAt(i) instanceof vCard)) continue;
      v = (vCard) chatting.elementAt(i);
      if (v.getuserid() == id) return v;
    }
    return null;
  }

  /**
   * Same search as existid but over the old snapshot, used to avoid adding a card to old twice.
   */
  vCard existoldid(int id)
  {
    vCard v;
    for (int i = 0; i < old.size(); i++)
    {
      v = old.elementAt(i);
      if (v.id == id) return v;
    }
    return null;
  }

  /**
   * Sorts all in place after a 50 ms pause, then clears info.
   */
  void sortContacts(int by)
  {
    try
    {
      Thread.sleep(50);
    }
    catch (Exception ex)
    {
    }

    quicksort(0, all.size() - 1, by);
    info = null;
  }

  /**
   * Hoare-style quicksort over all between lo and hi inclusive, with the middle element as pivot
   * and util.sortsAfter(a, b, by) treated as a strictly after b; for lo=0, hi=4 the pivot is
   * element 2, and each side is then sorted recursively.
   */
  void quicksort(int lo, int hi, int by)
  {
    int i = lo, j = hi;

    vCard x = all.elementAt((lo + hi) / 2), h;

    do
    {
      while (util.sortsAfter(x, all.elementAt(i), by))
        i++;
      while (util.sortsAfter(all.elementAt(j), x, by))
        j--;

      // Equal indices still advance both ends, so the partition finishes with j < i and the two
      // recursive ranges never overlap.
      if (i <= j)
      {
        if (i != j)
        {
          h = all.elementAt(i);
          all.setElementAt(all.elementAt(j), i);
          all.setElementAt(h, j);
        }
        i++;
        j--;
      }
    }
    while (i <= j);

    if (lo < j)
      quicksort(lo, j, by);
    if (i < hi)
      quicksort(i, hi, by);
  }

  /**
   * Compares the key 100 values of the ui maps, which command 3 fills with the sender's user id
   * for temporary cards; returns the chat index or -1.
   */
  public int unknownChattingExist(vCard v)
  {
    vCard temp;
    int i;
    for (i = 0; i < chatting.size(); i++)
    {
      if (chatting.elementAt(i) instanceof vCard)
      {
        temp = (vCard) chatting.elementAt(i);
        if (util.same(temp.ui.get(new Integer(100)), v.ui.get(new Integer(100)), false)) return i;
      }
    }
    return -1;
  }

  /**
   * Keeps all sorted: an empty list takes the card, a card that sorts before the first goes to the
   * front, one after the last goes to the end, and only the middle case calls util.bsort to place
   * it.
   */
  void insertContact(vCard v, int by)
  {
    if (all.size() == 0) all.addElement(v);
    else if (util.sortsAfter(all.elementAt(0), v, by)) all.insertElementAt(v, 0);
    else if (util.sortsAfter(v, all.elementAt(all.size() - 1), by)) all.addElement(v);
    else util.bsort(0, all.size() - 1, v, by, all);
  }

  /**
   * Returns null when no IM account has that id, otherwise the account's card for user u, which
   * may also be null.
   */
  IMCard getimchat(int id, String u)
  {
    IMObject pp = imlib.get(id);
    return pp != null ? pp.get(u) : null;
  }

  /**
   * Returns the first contact whose hastel accepts the number, used when a command 3 sender
   * arrives as a String.
   */
  vCard gettelvcard(String tel)
  {
    vCard v;
    for (int i = 0; i < all.size(); i++)
    {
      v = all.elementAt(i);
      if (v.hastel(tel)) return v;
    }
    return null;
  }

  /**
   * Private chat cards are matched by session id, not user id, so the same user in two chat
   * sessions gets two entries.
   */
  UserCard getprivatechat(int sid)
  {
    UserCard temp;
    for (int i = 0; i < chatting.size(); i++)
    {
      if (chatting.elementAt(i) instanceof UserCard)
      {
        temp = (UserCard) chatting.elementAt(i);
        if (temp.sessionid == sid)
        {
          return temp;
        }
      }
    }
    return null;
  }

  /**
   * Lays a message out as display lines for a screen width: each result entry is either a plain
   * String for a line without icons or a Vector mixing text pieces and Integer icon indices. Width
   * 320 gives 160 pixels of text room (320-90-70), any other width gives width-220, so 480 gives
   * 260; each icon takes 16 pixels of that room.
   */
  Vector splittoView(String s, int width)
  {
    Vector xx = new Vector();
    Vector viewret = new Vector();
    // A fresh Paint with default settings is used here, not the shared font field, so measurements
    // do not follow changes made to font.
    Paint font = new Paint();
    int fw = 0;
    // Estimate of the narrowest character width, a fraction of the width of an eight-letter
    // sample, kept at least 2; it caps the first guess at how many characters fit.
    fw = ((int) font.measureText("NameRank")) / 8 - 1;

    int screenWidth = width;
    xx = splitStringwithE(s, 0, 0);
    int cc = fw;
    if (cc < 2) cc = 2;
    int n = 0;
    Vector vv = new Vector();
    int sw = 0;
    if (screenWidth == 320)
      sw = screenWidth - 90 - 70;
    else
      sw = screenWidth - 130 - 90;

    while (n < xx.size())
    {
      String es = (String) ((Vector) xx.elementAt(n)).elementAt(0);
      String tt;
      int et = ((Integer) ((Vector) xx.elementAt(n)).elementAt(1)).intValue();

      // Type -1 is plain text, -2 carries a number in its text, and any other value is an icon
      // index from splitStringwithE.
      if (et == -1)
      // is a string
      {
        int maxj;
        int j;

        tt = es;
        es = "";
        // A newline cuts the candidate at the character after it, so "ab\ncd" gives maxj=3 and the
        // piece is wrapped there even when the whole text fits.
        if (tt.indexOf('\n') != -1)
        {
          maxj = tt.indexOf('\n') + 1;
        }
        else
          maxj = tt.length();
        if (maxj > 0)
        {
          // Fits when it is no wider than the room and no newline cut it short; a piece ending in
          // a newline closes the line, otherwise it stays in the open line and its width is taken
          // from the room.
          if (!(font.measureText(tt) > sw || maxj < tt.length()))
          {
            if (tt.endsWith("\n"))
            {
              if (vv.size() > 0)
              {
                vv.addElement(tt);
                viewret.addElement(vv);
              }
              else
              // No icon
              {
                viewret.addElement(tt);
              }
              vv = new Vector();
              if (screenWidth == 320)
                sw = screenWidth - 90 - 70;
              else
                sw = screenWidth - 130 - 90;
            }
            else
            {
              vv.addElement(tt);
              sw -= font.measureText(tt);
            }
            n++;
          }
          else
          // overflow
          {
            // Grows j while the prefix still fits, then walks back until it fits again, so j ends
            // at the longest fitting prefix (at least 1) before util.wrapword adjusts it.
            j = maxj;
            if (sw / cc < j)
              j = sw / cc;
            // it will get longer than allow, limit
            while (font.measureText(tt, 0, j) <= sw && j < maxj)
            {
              j++;
            }
            // get one more, now backward
            while (j > 1)
            {
              if (font.measureText(tt, 0, j) <= sw)
              {
                break;
              }
              else
                --j;
            }
            j = util.wrapword(tt, j);
            // add a view to the viewretor
            if (vv.size() == 0)
              viewret.addElement(tt.substring(0, j));
            else
            {
              vv.addElement(tt.substring(0, j));
              viewret.addElement(vv);
            }
            // After a line is emitted the room resets to the full width and the rest of the text
            // is put back into the same token, so the loop handles it again without advancing n.
            vv = new Vector();
            if (screenWidth == 320)
              sw = screenWidth - 90 - 70;
            else
              sw = screenWidth - 130 - 90;
            // replace remained
            ((Vector) xx.elementAt(n)).setElementAt(tt.substring(j), 0);
          }
        }
        else
          n++;
      }

      else if (et == -2)
      {
        // The number is stored negated minus one, so 0 becomes -1 and 5 becomes -6, keeping it
        // apart from the non-negative icon indices.
        vv.addElement(-Integer.parseInt(es) - 1);
        n++;

      }

      else
      // is an E
      {
        // With less than 16 pixels left the open line is emitted first and n is not advanced, so
        // the same icon is retried on a fresh line.
        if (sw < 16)
        // no enough space
        {

          viewret.addElement(vv);
          vv = new Vector();
          if (screenWidth == 320)
            sw = screenWidth - 90 - 70;
          else
            sw = screenWidth - 130 - 90;

        }
        else
        // enough space!
        {

          vv.addElement(new Integer(et));
          sw -= 16;
          n++;
        }
      }
      // Once every token is used the open line is appended, even when it holds nothing.
      if (n == xx.size())
        viewret.addElement(vv);
    }
    return (viewret);
  } // end of splittoview

  /**
   * Splits text into [piece, type] pairs: type -1 for text and 0 to 41 for a match from the
   * pattern list, where the first 15 are ChatActivity's emoticon codes and the rest are image tags
   * for indices 0 to 26.
   */
  Vector splitStringwithE(String s, int start, int ripe)
  {
    Vector ret = new Vector();
    int i, k;
    String[] ics = new String[42];
    for (i = 0; i < 42; i++)
    {
      if (i < 15)
        ics[i] = ChatActivity.emoticonCodes[i];
      else
        ics[i] = imgtag[0] + (i - 15) + imgtag[1];

    }
    // Text before start is not scanned for patterns; it is joined onto the first text piece or
    // inserted as its own text piece at the end.
    String pre = s.substring(0, start);
    String s1 = s.substring(start);
    while (s1.length() > 0)
    {
      k = s1.length();
      int n = -1;
      // Keeps the earliest match; because only a strictly earlier index replaces it, two patterns
      // found at the same position resolve to the one listed first.
      for (i = 0; i < ics.length; i++)
      {
        if (s1.indexOf(ics[i]) > -1 && s1.indexOf(ics[i]) < k)
        {
          k = s1.indexOf(ics[i]);
          n = i;
        }
      }
      if (n >= 0)
      // emoticon
      {
        Vector vt = new Vector();
        if (k > 0)
        {
          vt.addElement(s1.substring(0, k));
          vt.addElement(new Integer(-1));
          ret.addElement(vt);
          vt = new Vector();
        }
        vt.addElement(ics[n]);
        vt.addElement(new Integer(n));
        ret.addElement(vt);
        // Drops the text before the match and the match itself, then scans what remains.
        s1 = s1.substring(ics[n].length() + k);
      }
      else
      // no more emoticon
      {
        Vector vt = new Vector();
        vt.addElement(s1);
        vt.addElement(new Integer(-1));
        ret.addElement(vt);
        break;
      }
    }
    if (start > 0)
    {
      if (((Integer) ((Vector) ret.elementAt(0)).elementAt(1)).intValue() == -1)
        ((Vector) ret.elementAt(0)).setElementAt(pre + (String) ((Vector) ret.elementAt(0)).elementAt(0), 0);
      else
      {
        Vector vt = new Vector();
        vt.addElement(pre);
        vt.addElement(new Integer(-1));
        ret.insertElementAt(vt, 0);
      }
    }
    return ret;
  }

  /**
   * Lays the message out for both 320 and 480 pixel widths up front and gives both layouts to the
   * card along with the flag, sender and app id.
   */
  void addmsg(PapayaCard v, String s, int flag, int userid, int appID)
  {
    Vector m = splittoView(s, 320);
    Vector m1 = splittoView(s, 480);
    v.addMessages(s, flag, userid, m, m1, appID);
  }

  void addmsg(PapayaCard v, String s, int flag, int appID)
  {
    addmsg(v, s, flag, 0, appID);
  }

  /**
   * Writes each stored record in turn while logged; chat groups are saved as flat room id,
   * revision, bytes triples, and only groups that already hold avatar bytes are included.
   */
  protected void saverms()
  {
    if (logged)
    {
      savecontacts();
      util.write(rmsim, imlib.dumps());
      util.write(rmsentered, util.dumps(entered));

      Vector fact = new Vector();
      fact.addElement(funnyfact);
      util.write(rmsfact, util.dumps(fact));

      Vector orders = new Vector();
      orders.addElement(new Integer(order));
      util.write(rmsorder, util.dumps(orders));

      Vector r = new Vector();
      for (int i = 0; i < ChatgroupCard.all.size(); i++)
      {
        ChatgroupCard v = (ChatgroupCard) ChatgroupCard.all.elementAt(i);
        if (v.headbytes != null)
        {
          r.add(v.roomid);
          r.add(v.headrev);
          r.add(v.headbytes);
        }
      }
      util.write(rmschatgroupcache, util.dumps(r));
    }
  }

  public void saveGameGuide()
  {
    util.write(rmsgameguide, util.dumps(displayGuide));
  }

  /**
   * Shows dialog 3, restores the sort order and revision from storage, sends login command 0 with
   * phone, password, revision, source and screen size, then rebuilds the contact lists from the
   * cached record while the reply is awaited.
   */
  public void trylogin()
  {
    Vector books = null;
    byte[] bb;
    int i = 0, j = 0, total, total1;
    vCard v;

    EntryActivity.instance.showDialogOnUiThread(3);

    if (util.exist(rmsorder))
    {
      byte[] fb = util.read(rmsorder);
      if (fb == null)
      { /* don't change */
      }
      else
      {
        try
        {
          Vector fact = (Vector) util.loads(fb);
          order = ((Integer) fact.elementAt(0)).intValue();
        }
        catch (Exception ex)
        {
          // An unreadable order record falls back to 0; a null read keeps whatever order was
          // already set.
          order = 0;
        }

      }
    }

    if (util.exist(rmscontact))
    {
      bb = util.read(rmscontact);
      if (bb == null)
      { /* don't change */
      }
      else
      {
        try
        {
          books = (Vector) util.loads(bb);
          revision = ((Integer) books.elementAt(0)).intValue();
        }
        catch (Exception ex)
        {}

      }
    }

    WindowManager windowManager = (WindowManager) EntryActivity.instance.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    LogUtils.w("Papaya thread source: " + PapayaConfig.source);
    send(0, model, version, phone, pass, revision, PapayaConfig.source, display.getWidth(), "en", display.getHeight());
    // A game canvas that reports canPersistent also gets command 56 with its game id, sent right
    // after the login.
    if (CanvasActivity.instance != null && CanvasActivity.instance.canPersistent())
    {
      send(56, 0, CanvasActivity.instance.engine.gameid);
    }
    // Marks a reply as pending; while it is set run() calls checkLogin on every pass, and command
    // 0 clears it.
    waitcmd = true;

    // cached layout: revision, old count, (id, ui) per old card, all count, (id, ui, avatar, headrev) per card
    if (books != null)
    {
      try
      {
        chatting.removeAllElements();
        all.removeAllElements();
        old.removeAllElements();
        // Worked trace: for a record [5, 1, 7, map, ...] the old count is 1 at index 1, the card
        // is built from the map at index 3, gets id 7 from index 2, and i moves on to 4 where
        // all's count sits.
        i = 1;
        total = ((Integer) books.elementAt(i++)).intValue();
        for (j = 0; j < total; j++)
        {
          // The map at i+1 is read before i++ consumes the id, so each pair is read map first, id
          // second, without moving i back.
          v = new vCard((HashMap) books.elementAt(i + 1));
          v.id = ((Integer) books.elementAt(i++)).intValue();
          old.addElement(v);
          i++;
        }

        total1 = ((Integer) books.elementAt(i++)).intValue();
        for (j = 0; j < total1; j++)
        {
          v = new vCard((HashMap) books.elementAt(i + 1));
          v.id = ((Integer) books.elementAt(i++)).intValue();
          i++;
          // A non-null avatar slot is pushed into the avatar cache under the user id as text; the
          // cards themselves only keep headrev.
          byte[] b = ((byte[]) books.elementAt(i++));
          if (b != null)
          {
            EntryActivity.instance.getAvatarCache().saveBytesWithKey(v.getuserid() + "", b);
          }
          v.headrev = ((Integer) books.elementAt(i++)).intValue();
          insertContact(v, order);
        }
      }
      catch (Exception ex)
      {
        revision = 0;
        old = new Vector<vCard>();
        all = new Vector<vCard>();
      }
    }
  }

  /**
   * Handles command 200: shows the connection-lost text and resends login command 0 on a new
   * connection without reloading the cached contacts; if connecting fails the pending flag and
   * text are cleared.
   */
  protected void relogin()
  {
    waitcmd = true;
    info = getstring(RR.string("base_conlost"));
    if (!connect())
    {
      info = null;
      waitcmd = false;
    }
    else
    {
      WindowManager windowManager = (WindowManager) EntryActivity.instance.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();

      send(0, model, version, phone, pass, revision, PapayaConfig.source, display.getWidth(), "en", display.getHeight());
    }
  }

  /**
   * Gets phone and password from the login record, or from the registration record when no login
   * record exists; with no phone it opens the login web activity on the UI thread, otherwise it
   * goes on to trylogin.
   */
  void login()
  {
    byte[] bb;
    Vector s;

    if (!util.exist(rmslogin))
    {
      if (util.exist(rmsregister) && (bb = util.read(rmsregister)) != null)
      {
        s = (Vector) util.loads(bb);
        dispname = (String) s.elementAt(0);
        phone = (String) s.elementAt(1);
        pass = (byte[]) s.elementAt(2);
        // The registration record also gives the display name; info is cleared only when no reply
        // is pending, so text set for a pending request stays.
        if (!waitcmd) info = null;
      }
      else if (!waitcmd)
      {
        first = true;
        info = null;
      }
    }

    if (util.exist(rmslogin))
    {
      // The login record overrides values from the registration record; a record that fails to
      // parse clears both, which leads to the login screen below.
      if ((bb = util.read(rmslogin)) != null)
      {
        try
        {
          Vector sa = (Vector) util.loads(bb);
          phone = (String) sa.get(0);
          pass = (byte[]) sa.get(1);
        }
        catch (Exception ex)
        {
          LogUtils.e(ex, "Failed to load rmslogin");
          phone = null;
          pass = null;
        }
      }
    }

    if (phone == null)
    {
      EntryActivity.instance.runOnUiThread(new Runnable() {
        public void run()
        {
          if (PapayaLoginWebActivity.instance() == null)
          {
            EntryActivity.instance.startActivity(new Intent(EntryActivity.instance, PapayaLoginWebActivity.class));
          }
        }
      });
    }
    else
    {
      firstSignin = false;
      trylogin();
    }

    if (phone == null)
    {
      phone = null;
      actcode = null;
    }
  }

  void checkgametime()
  {
    if (gametime != 0 && System.currentTimeMillis() - gametime >= 15000)
    {
      gametime = 0;
      send(36, gameroomid);
      gameroomid = -3;
    }
  }

  /**
   * Stores phone and password together under rmslogin, the record login() reads first.
   */
  public void saveLogin()
  {
    Vector s = new Vector();
    s.addElement(phone);
    s.addElement(pass);
    util.write(rmslogin, util.dumps(s));
  }

  /**
   * Also writes phone and password to rmslogin before loading. Each later section has its own try
   * block, so a damaged record is logged and skipped without stopping the others.
   */
  void loadrms()
  {
    Vector s = new Vector();
    byte[] bb;
    s.addElement(phone);
    s.addElement(pass);
    util.write(rmslogin, util.dumps(s));

    try
    {
      if (util.exist(rmsim) && (bb = util.read(rmsim)) != null)
      {
        imlib.loads(bb);
      }
    }
    catch (Exception ex)
    {
      LogUtils.w(ex, "Failed to load rmsim");
    }

    try
    {
      if (util.exist(rmsmyface) && (bb = util.read(rmsmyface)) != null)
      {
        s = (Vector) util.loads(bb);
        headrev = ((Integer) s.elementAt(0)).intValue();
        bb = ((byte[]) s.elementAt(1));
        headimg = BitmapFactory.decodeByteArray(bb, 0, bb.length);
      }
    }
    catch (Exception ex)
    {
      LogUtils.w(ex, "Failed to load rmsmyface");
    }

    try
    {
      if (util.exist(rmsentered) && (bb = util.read(rmsentered)) != null)
      {
        entered = (Vector<Integer>) util.loads(bb);
      }
    }
    catch (Exception ex)
    {
      LogUtils.w(ex, "Failed to load entered");
    }

    try
    {
      if (util.exist(rmsgameguide) && (bb = util.read(rmsgameguide)) != null)
      {
        displayGuide = (HashMap<Integer, Integer>) util.loads(bb);
      }
    }
    catch (Exception ex)
    {
      LogUtils.w(ex, "Failed to load displayguide");
    }

    try
    {
      // Reads the flat triples written by saverms: room id, avatar revision, avatar bytes.
      if (util.exist(rmschatgroupcache) && (bb = util.read(rmschatgroupcache)) != null)
      {
        Vector r = (Vector) util.loads(bb);
        for (int i = 0; i < r.size(); i += 3)
        {
          int roomid = (Integer) r.elementAt(i);
          chatgroupheadrev.put(roomid, r.elementAt(i + 1));
          chatgroupheadbytes.put(roomid, r.elementAt(i + 2));
        }
      }
    }
    catch (Exception ex)
    {
      LogUtils.w(ex, "Failed to load chatgroupcache");
    }
  }

  /**
   * Runs on the login reply: loads stored state, marks the session logged, asks for the user's own
   * avatar (user -1, op 2) and switches tabs on the UI thread. It then waits for
   * FriendActivity.instance, sends the device and referral data, and requests the chat-group list
   * (command 300) and command 82.
   */
  void loginsuccess()
  {
    loadrms();
    aftersync();
    requestImage(-1, 2, headrev);
    EntryActivity.instance.runOnUiThread(new Runnable() {
      public void run()
      {
        EntryActivity.instance.removeDialogOnUiThread(3);

        // The friends tab is created in every case: the wait below needs FriendActivity.
        EntryActivity.instance.setCurrentTab(EntryActivity.IDX_FRIEND);
        if (EntryActivity.notifytype != -1)
          EntryActivity.instance.setCurrentTab(EntryActivity.IDX_HOME);
        else
        {
          if (PapayaConfig.CLIENTTYPE == 0)
            EntryActivity.instance.setCurrentTab(EntryActivity.IDX_HOME);
          else
            EntryActivity.instance.setCurrentTab(EntryActivity.IDX_GAME);
        }

        if (PapayaLoginWebActivity.instance() != null)
        {
          PapayaLoginWebActivity.instance().finish();
        }

        for (int i = 0; i < EntryActivity.instance.childs.size(); i++)
        {
          EntryActivity.instance.childs.elementAt(i).updateTitle();
        }
      }
    });
    // Polls every 100 ms until the friends screen exists, since later handlers post through
    // FriendActivity.instance; no commands are received while this waits.
    while (FriendActivity.instance == null)
    {
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
        LogUtils.w(e, "Failed to sleep in loginsuccess");
      }
    }
    // The last value is the MD5 of the UTF-8 bytes of the device id joined with the configured id
    // string.
    send(77, EntryActivity.deviceId, EntryActivity.deviceName, EntryActivity.modelName, EntryActivity.modelName, "Android",
        EntryActivity.versionName, util.getmd5(util.utf8_encode(EntryActivity.deviceId + PapayaConfig.idstr)));
    // A failure while gathering or sending referral and device data is only logged, so the
    // requests after it still go out.
    try
    {
      send(112, PPYReferralReceiver.getReferrer(EntryActivity.instance), LangUtils.getSystemInfo(null, EntryActivity.instance)
          .toString(), LangUtils.getTelephonyInfo(null, EntryActivity.instance).toString());
    }
    catch (Exception ex)
    {
      LogUtils.w("Failed to send 112: " + ex);
    }

    send(300);
    send(82);
  }

  /**
   * Stores the new session id, then tells each live delegate the old and new values under the
   * delegates lock, dropping entries whose listener was collected.
   */
  void setSessionId(String sid)
  {
    String old = sessionid;
    sessionid = sid;
    synchronized (connectionDelegates)
    {
      for (Iterator<WeakReference<PPYConnectionDelegate>> iter = connectionDelegates.iterator(); iter.hasNext();)
      {
        WeakReference<PPYConnectionDelegate> ref = iter.next();
        if (ref.get() == null)
        {
          iter.remove();
          continue;
        }
        ref.get().onSessionIdUpdated(old, sid);
      }
    }
  }

  /**
   * Adds a weak reference unless the same listener object is already registered; null is ignored.
   */
  public void addConnectionDelegate(PPYConnectionDelegate delegate)
  {
    if (delegate != null)
    {
      synchronized (connectionDelegates)
      {
        boolean found = false;
        for (int i = 0; i < connectionDelegates.size(); i++)
        {
          WeakReference<PPYConnectionDelegate> ref = connectionDelegates.get(i);
          if (ref.get() == delegate)
          {
            found = true;
            break;
          }
        }
        if (!found)
        {
          connectionDelegates.add(new WeakReference<PPYConnectionDelegate>(delegate));
        }
      }
    }
  }

  /**
   * Removes the first entry referring to the listener, compared by identity; null and unknown
   * listeners are ignored.
   */
  public void removeConnectionDelegate(PPYConnectionDelegate delegate)
  {
    if (delegate != null)
    {
      synchronized (connectionDelegates)
      {
        for (Iterator<WeakReference<PPYConnectionDelegate>> iter = connectionDelegates.iterator(); iter.hasNext();)
        {
          WeakReference<PPYConnectionDelegate> ref = iter.next();
          if (ref.get() == delegate)
          {
            iter.remove();
            break;
          }
        }
      }
    }
  }

  /**
   * Finishes login bookkeeping: info gets the reward text only when both first and register are
   * true, first is cleared, logged is set and sel reset.
   */
  void aftersync()
  {
    if (first && register) info = getstring(RR.string("base_reward"));
    else
      info = null;
    first = false;

    logged = true;
    sel = 0;
  }

  /**
   * Makes a new connector with this object as its delegate and tries once, with dialog 2 shown
   * during the attempt; state 2 is the connected state, the same value onConnectionStateUpdated
   * reports as established.
   */
  boolean connect()
  {
    int i;

    EntryActivity.instance.showDialogOnUiThread(2);
    for (i = 0; i < 1; i++)
    {
      con = vConnector.getConnecter(0, this);
      con.connect(host, serverport);
      if (con.state() == 2) break;
    }
    EntryActivity.instance.removeDialogOnUiThread(2);

    return con.state() == 2;
  }

  /**
   * Sends all but the last part of a large payload as command 20 messages of 512 bytes and returns
   * the last part for the caller to send with its own command. For 1300 bytes two parts go out and
   * 276 bytes come back; for 1024 one part goes out and 512 come back; 512 or fewer send nothing
   * and return the array itself.
   */
  byte[] sendlarge(byte[] s)
  {
    int i = 0, kk = 512;
    byte[] t;
    while (s.length - i > kk)
    {
      t = new byte[kk];
      System.arraycopy(s, i, t, 0, kk);
      i += kk;
      // Passing a new Object[] to the varargs send makes that array the argument list, so the
      // message is [20, part], not a nested array.
      send(20, new Object[] { t });
    }
    if (i == 0) t = s;
    else
    {
      t = new byte[s.length - i];
      System.arraycopy(s, i, t, 0, s.length - i);
    }
    return t;
  }

  /**
   * Finds a card in all that is not yet checked and has the same name and equal values for ui keys
   * 2 up to vCard.si.length-1; skipping checked cards makes each device contact claim a different
   * card.
   */
  vCard existvcard(vCard v)
  {
    int j;
    for (int i = 0; i < all.size(); i++)
    {
      vCard other = all.elementAt(i);

      if (other.checked) continue;
      boolean o = true;
      if (!v.getname().equals(other.getname())) o = false;
      for (j = 2; j < vCard.si.length && o; j++)
      {
        if (o && util.same(v.ui.get(new Integer(j)), other.ui.get(new Integer(j)), true)) o = true;
        else
          o = false;
      }
      if (o) return other;
    }
    return null;
  }

  /**
   * Same match against the old snapshot, skipping cards whose id is 0, which is how syncContacts
   * and exportContacts mark snapshot entries already consumed.
   */
  vCard existoldvcard(vCard v)
  {
    int j;
    for (int i = 0; i < old.size(); i++)
    {
      vCard other = old.elementAt(i);

      if (other.id == 0) continue;
      boolean o = true;
      if (!v.getname().equals(other.getname())) o = false;
      for (j = 2; j < vCard.si.length && o; j++)
      {
        if (o && util.same(v.ui.get(new Integer(j)), other.ui.get(new Integer(j)), true)) o = true;
        else
          o = false;
      }
      if (o) return other;
    }
    return null;
  }

  /**
   * Two-way merge of device contacts with the server list, run under this object's lock from
   * presyncContacts. A device contact matching a current card marks it checked; one matching only
   * the snapshot is deleted on the device when its card left all, or rewritten from the card when
   * it is still there; any other is new and uploaded. Unchecked type-0 cards are then created on
   * the device.
   */
  public void syncContacts()
  {
    int i, j, total, tot2, outnum;
    vCard v, other;

    waitcmd = true;

    for (i = 0; i < all.size(); i++)
    {
      all.elementAt(i).checked = false;
    }

    total = 0;
    Vector s = new Vector();
    // Uploads go out as command 17 followed by one ui map per new contact.
    s.addElement(new Integer(17));

    ContentResolver resolver = EntryActivity.instance.getContentResolver();
    Cursor cur = resolver.query(Contacts.People.CONTENT_URI, new String[] { "_id", "name" }, null, null, null);
    outnum = cur.getCount();

    if (cur.moveToFirst())
    {
      do
      {
        total++;
        v = new vCard(cur.getInt(0), cur.getString(1));
        other = null;
        if ((other = existvcard(v)) == null)
        {
          other = existoldvcard(v);
          if (other == null)
          {
            // Key 200 stamps the new contact with the current time in milliseconds before upload.
            v.ui.put(new Integer(200), new Long(System.currentTimeMillis()));
            v.checked = true;
            s.addElement(v.ui);
            waitadd.addElement(v);
            // The batch is flushed once it holds the command plus 100 maps, and each flush counts
            // as one revision.
            if (s.size() > 100)
            {
              revision++;
              con.send(s);
              s = new Vector();
              s.addElement(new Integer(17));
            }
          }
          else
          {
            vCard oldCard = other;
            other = existid(oldCard.id);
            if (other == null)
            {
              try
              {
                resolver.delete(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, cur.getInt(0)), null, null);
              }
              catch (Exception ex)
              {
              }
            }
            else
            {
              try
              {
                other.modify(cur.getInt(0));
              }
              catch (Exception ex)
              {
              }
              v = other;
              v.checked = true;
              v = null;
            }
            // Setting the snapshot id to 0 consumes it, so existoldvcard will not match another
            // device contact to it.
            oldCard.id = 0;
          }
        }
        else
        {
          v = null;
          v = other;
          v.checked = true;
          v = null;
        }

        // Progress updates only when the count so far divides the device total: with 12 contacts
        // it fires at 1, 2, 3, 4, 6 and 12, scaled to 0 to 150.
        if (outnum % total == 0) updateProgress((int) (150.0f * ((float) total / outnum)));
      }
      while (cur.moveToNext());
    }
    cur.close();
    cur.deactivate();

    updateProgress(155);

    // A batch holding only the command number is not sent.
    if (s.size() > 1)
    {
      revision++;
      con.send(s);
    }

    tot2 = 0;
    for (j = 0; j < all.size(); j++)
    {
      v = all.elementAt(j);
      if (!v.checked && v.gettype() == 0)
      {
        tot2++;
        try
        {
          v.create(0);
        }
        catch (Exception ex)
        {
          LogUtils.e(ex, "Failed to execute v.create(0)");
        }
        if (tot2 == 0) continue;
        if (all.size() % tot2 == 0) updateProgress((int) (40.0f * ((float) tot2 / all.size())));
      }
    }

    updateProgress(195);

    // The snapshot is emptied once the merge is done.
    old.removeAllElements();

    updateProgress(200);

    EntryActivity.instance.removeDialogOnUiThread(1);
  }

  /**
   * Shows dialog 1 and runs syncContacts on a new thread that holds this object's lock, so no
   * command is handled while the merge runs; syncContacts removes the dialog.
   */
  public void presyncContacts()
  {
    EntryActivity.instance.showDialogOnUiThread(1);
    Thread t = new Thread() {
      public void run()
      {
        synchronized (PapayaThread.this)
        {
          syncContacts();
        }
      }
    };
    t.start();
  }

  /**
   * Treats the device as the source: device contacts without a matching card are uploaded as in
   * syncContacts, and type-0 cards with no device match are removed from all and deleted on the
   * server in a single command 19 holding their ids. The snapshot is not consulted.
   */
  public void importContacts()
  {
    int i, j, total, tot2, outnum;
    vCard v, other;

    for (i = 0; i < all.size(); i++)
    {
      all.elementAt(i).checked = false;
    }

    total = 0;
    Vector s = new Vector();
    s.addElement(new Integer(17));

    ContentResolver resolver = EntryActivity.instance.getContentResolver();
    Cursor cur = resolver.query(Contacts.People.CONTENT_URI, new String[] { "_id", "name" }, null, null, null);
    outnum = cur.getCount();

    if (cur.moveToFirst())
    {
      do
      {
        total++;
        v = new vCard(cur.getInt(0), cur.getString(1));
        other = null;
        if ((other = existvcard(v)) == null)
        {
          v.ui.put(new Integer(200), new Long(System.currentTimeMillis()));
          v.checked = true;
          s.addElement(v.ui);
          waitadd.addElement(v);
          if (s.size() > 100)
          {
            revision++;
            con.send(s);
            s = new Vector();
            s.addElement(new Integer(17));
          }
        }
        else
        {
          v = null;
          v = other;
          v.checked = true;
          v = null;
        }

        if (outnum % total == 0) updateProgress((int) (150.0f * ((float) total / outnum)));
      }
      while (cur.moveToNext());
    }
    cur.close();
    cur.deactivate();

    updateProgress(150);

    if (s.size() > 1)
    {
      revision++;
      con.send(s);
    }

    tot2 = 0;
    Vector s1 = new Vector();
    s1.addElement(new Integer(19));
    for (j = 0; j < all.size(); j++)
    {
      v = all.elementAt(j);
      if (!v.checked && v.gettype() == 0)
      {
        tot2++;
        all.removeElement(v);
        // Steps back after removing so the card that moved into this index is not skipped.
        j--;
        s1.addElement(new Integer(v.id));
      }
      if (tot2 == 0) continue;
      if (all.size() % tot2 == 0) updateProgress((int) (40.0f * ((float) tot2 / all.size())));
    }
    updateProgress(195);

    // Only when something was removed do the revision, the delete command and the contacts UI
    // refresh happen.
    if (tot2 > 0)
    {
      revision++;
      con.send(s1);
      updateUiContacts();
    }

    old.removeAllElements();

    updateProgress(200);

    EntryActivity.instance.removeDialogOnUiThread(1);
  }

  public void preimportContacts()
  {
    EntryActivity.instance.showDialogOnUiThread(1);
    Thread t = new Thread() {
      public void run()
      {
        synchronized (PapayaThread.this)
        {
          importContacts();
        }
      }
    };
    t.start();
  }

  /**
   * Treats the server list as the source and changes only the device: device contacts matching no
   * card, or matching a snapshot card no longer in all, are deleted; snapshot matches still in all
   * are rewritten from the card; type-0 cards with no device match are created. Nothing is sent to
   * the server.
   */
  public void exportContacts()
  {
    int i, j, total, tot2, outnum;
    vCard v, other;

    for (i = 0; i < all.size(); i++)
    {
      all.elementAt(i).checked = false;
    }

    total = 0;

    ContentResolver resolver = EntryActivity.instance.getContentResolver();
    Cursor cur = resolver.query(Contacts.People.CONTENT_URI, new String[] { "_id", "name" }, null, null, null);
    outnum = cur.getCount();

    if (cur.moveToFirst())
    {
      do
      {
        total++;
        v = new vCard(cur.getInt(0), cur.getString(1));
        other = null;
        if ((other = existvcard(v)) == null)
        {
          other = existoldvcard(v);
          if (other == null)
          {
            try
            {
              resolver.delete(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, cur.getInt(0)), null, null);
            }
            catch (Exception ex)
            {
              LogUtils.w(ex, "Failed to delete");
            }
          }
          else
          {
            vCard oldCard = other;
            other = existid(oldCard.id);
            if (other == null)
            {
              try
              {
                resolver.delete(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, cur.getInt(0)), null, null);
              }
              catch (Exception ex)
              {
                LogUtils.w(ex, "Failed to delete");
              }
            }
            else
            {
              try
              {
                other.modify(cur.getInt(0));
              }
              catch (Exception ex)
              {
                LogUtils.e(ex, "Failed to modify");
              }
              v = other;
              v.checked = true;
              v = null;
            }
            oldCard.id = 0;
          }
        }
        else
        {
          v = other;
          v.checked = true;
          v = null;
        }

        // The else belongs to the inner if, so progress updates only when the count divides the
        // total; the outnum == 0 test never holds inside the loop because the cursor had a first
        // row.
        if (outnum % total == 0) if (outnum == 0) continue;
        else
          updateProgress((int) (150.0f * ((float) total / outnum)));
      }
      while (cur.moveToNext());
    }

    cur.close();

    updateProgress(155);

    tot2 = 0;
    for (j = 0; j < all.size(); j++)
    {
      v = all.elementAt(j);
      if (!v.checked && v.gettype() == 0)
      {
        tot2++;
        try
        {
          v.create(0);
        }
        catch (Exception ex)
        {
        }

        if (all.size() % tot2 == 0) updateProgress((int) (40.0f * ((float) tot2 / all.size())));
      }
    }

    old.removeAllElements();

    updateProgress(200);

    EntryActivity.instance.removeDialogOnUiThread(1);
  }

  /**
   * Same wrapper as presyncContacts, for exportContacts.
   */
  public void preexportContacts()
  {
    EntryActivity.instance.showDialogOnUiThread(1);
    Thread t = new Thread() {
      public void run()
      {
        synchronized (PapayaThread.this)
        {
          exportContacts();
        }
      }
    };
    t.start();
  }

  /**
   * Takes at most one message per call from the connector and does nothing once needquit is set;
   * the message is decoded with util.loads before being handled.
   */
  void process_commands() throws Exception
  {
    byte[] buf;
    Vector s;

    if (needquit) return;
    buf = con.recv();
    if (buf != null)
    {
      s = (Vector) util.loads(buf);
      // the contact sync threads hold this lock while they read and change the contact lists
      synchronized (this)
      {
        handleCommand(s);
      }
    }
  }

  /**
   * The first element is the command number. A handler registered in cmdMap takes the whole
   * message and the switch is skipped; otherwise the switch reads fixed positions, and any
   * Throwable there is logged so a malformed message drops only itself.
   */
  private void handleCommand(Vector s)
  {
    int cmd = (Integer) s.elementAt(0);
    CmdHandler handler;
    synchronized (cmdMap)
    {
      handler = cmdMap.get(cmd);
    }

    if (handler != null)
    {
      handler.handleServerResponse(s);
      return;
    }

    try
    {
      int i, j, k, ret, prot, sid, id;
      String u, nk, tt, name, ss;
      UserCard u1;
      byte[] avatar;
      PapayaCard p;
      vCard v;
      Vector s1;

      switch (cmd)
      {
      case 0: // login result
        // A String in slot 1 means success: it is the session id, followed by the protocol list,
        // display name, a flag in slot 7 whose value 1 sets keyevent, and the user id in slot 9,
        // which is also stored for NotifyingService.
        if (s.elementAt(1) instanceof String)
        {
          setSessionId((String) s.elementAt(1));
          protocol = (String[]) s.elementAt(2);
          dispname = (String) s.elementAt(3);
          userid = ((Integer) s.elementAt(9)).intValue();
          util.write(NotifyingService.rms_userid, util.dumps(userid));
          NotifyingService.userid = userid;
          if (((Integer) s.elementAt(7)).intValue() == 1) keyevent = true;
          loginsuccess();
        }
        else
        {
          // Any other slot 1 is an error code: 0, 1 and 2 pick resource texts, 3 uses the server's
          // text from slot 2, and other codes keep the generic text; the login screen is opened
          // with it.
          final int errCode = LangUtils.intValue(s.elementAt(1));
          final Vector tmpS = s;
          EntryActivity.instance.runOnUiThread(new Runnable() {
            public void run()
            {
              String msg = getstring(RR.string("base_loginfail"));
              if (errCode == 0)
              {
                msg = getstring(RR.string("base_failreason"));
              }
              else if (errCode == 1)
              {
                msg = getstring(RR.string("base_failreason1"));
              }
              else if (errCode == 2)
              {
                msg = getstring(RR.string("base_failreason2"));
              }
              else if (errCode == 3)
              {
                msg = (String) tmpS.get(2);
              }
              EntryActivity.instance.removeDialog(3);
              EntryActivity.instance.startActivity(new Intent(EntryActivity.instance, PapayaLoginWebActivity.class).putExtra("error", msg));
            }
          });
        }
        waitcmd = false;
        break;

      case 1: // contact ids assigned by the server
        // Pairs of (card id, user id or 0). A known card id resets the card's state and reinserts
        // it, storing a non-zero user id under key 100; an unknown id is given to the oldest card
        // in waitadd, so replies are expected in the order uploads were sent.
        for (i = 1; i < s.size(); i += 2)
        {
          j = ((Integer) s.elementAt(i)).intValue();
          v = existid(j);
          if (v != null)
          {
            v.state = 0;
            if (((Integer) s.elementAt(i + 1)).intValue() != 0)
            {
              v.ui.put(new Integer(100), s.elementAt(i + 1));
              all.remove(v);
              insertContact(v, order);
            }
            else
            {
              all.remove(v);
              insertContact(v, order);
            }
          }
          else if (waitadd.size() != 0)
          {
            v = waitadd.elementAt(0);
            waitadd.removeElementAt(0);
            v.id = j;
            if (((Integer) s.elementAt(i + 1)).intValue() != 0)
            {
              v.ui.put(new Integer(100), s.elementAt(i + 1));
              insertContact(v, order);
            }
            else
            {
              insertContact(v, order);
            }
          }
        }
        updateUiContacts();
        break;

      case 2: // contact list revision
        // Slot 2 lists removed card ids, which move from all to old; slot 3 and any lists queued
        // by command 7 are then applied as (card id, user id or 0, ui map) triples.
        revision = ((Integer) s.elementAt(1)).intValue();
        int[] d = (int[]) s.elementAt(2);
        for (i = 0; i < d.length; i++)
        {
          v = existid(d[i]);
          if (v != null)
          {
            v.friend = false;
            all.removeElement(v);
            if (existoldid(v.id) == null) old.addElement(v);
          }
        }

        updates.addElement(s.elementAt(3));
        for (int ii = 0; ii < updates.size(); ii++)
        {
          Vector s4 = (Vector) updates.elementAt(ii);
          for (i = 0; i < s4.size(); i += 3)
          {
            j = ((Integer) s4.elementAt(i)).intValue();
            v = existid(j);
            if (v != null)
            {
              // An existing card's map is replaced by the server's and a copy is added to old if
              // missing, so later syncs see it as known on the server.
              v.ui = (HashMap) s4.elementAt(i + 2);
              if (((Integer) s4.elementAt(i + 1)).intValue() != 0)
              {
                v.ui.put(new Integer(100), s4.elementAt(i + 1));
                all.remove(v);
                insertContact(v, order);
              }
              else
              {
                all.remove(v);
                insertContact(v, order);
              }
              if (existoldid(v.id) == null)
              {
                vCard vv = new vCard(util.copy(v.ui));
                vv.id = v.id;
                old.addElement(vv);
              }
            }
            else
            {
              vCard newCard = new vCard((HashMap) s4.elementAt(i + 2));
              newCard.id = j;
              // Cards first seen here are marked as friends and inserted at their sorted position.
              newCard.friend = true;
              if (((Integer) s4.elementAt(i + 1)).intValue() != 0)
              {
                newCard.ui.put(new Integer(100), s4.elementAt(i + 1));
                insertContact(newCard, order);
              }
              else
              {
                insertContact(newCard, order);
              }
            }
          }
        }
        updates.removeAllElements();

        // Requests command 70 for every distinct user id behind the contacts, leaving out -1.
        s1 = new Vector();
        s1.add(new Integer(70));
        for (i = 0; i < all.size(); i++)
        {
          int userid = all.elementAt(i).getuserid();
          if (userid != -1 && !s1.contains(userid))
          {
            s1.add(userid);
          }
        }
        con.send(s1);

        updateUiContacts();

        updateUiHead();
        break;

      case 3: // message from a papaya user
        tt = (String) s.elementAt(2);
        v = null;
        // The sender is a phone number String or a user id Integer; a user id is looked up in the
        // contacts, then in the chat list, and otherwise a temporary card is made.
        if (s.elementAt(1) instanceof String) v = gettelvcard((String) s.elementAt(1));
        else if (s.elementAt(1) instanceof Integer)
        {
          ret = ((Integer) s.elementAt(1)).intValue();
          v = existuserid(ret);
          // try to find unreadchatting user
          if (v == null) v = existuseridchatting(ret);
          if (v == null)
          {
            String u_name;
            // An unseen id triggers a name lookup with command 50 and the card is named "unknown"
            // until command 57 renames it; once the card joins chatting, later messages from the
            // same id find it there.
            if (unknowns.get(new Integer(ret)) == null)
            {
              send(50, ret);
              u_name = "unknown";
            }
            else
            {
              u_name = (String) unknowns.get(new Integer(ret));
            }

            HashMap<Integer, Object> values = new HashMap<Integer, Object>();
            values.put(1, u_name);
            values.put(100, ret);
            v = new vCard(values);
          }
        }
        int appID = LangUtils.sgetInt(s, 3, 0);
        if (v != null)
        {
          // Text starting with "[Picture" is added with flag 31, anything else with flag 1.
          if (tt.startsWith("[Picture"))
            addmsg(v, tt, 31, appID);
          else
            addmsg(v, tt, 1, appID);

          // A new conversation is appended to chatting with the friends group as its parallel
          // chattinggroup entry.
          if (chatting.indexOf(v) == -1)
          {
            chatting.add(v);
            chattinggroup.add(FriendActivity.instance.group.papayafriend);
            updateChattingnow();
          }
          notifyChattingChanged();
        }
        break;
      case 5: // IM login result
        ret = ((Integer) s.elementAt(1)).intValue();
        prot = ((Integer) s.elementAt(2)).intValue();
        u = (String) s.elementAt(3);
        // A non-negative result marks the IM account logged in; on failure dialog 3 is shown only
        // when imlib.logfail returns true.
        if (ret >= 0) imlib.logged(ret, prot, u);
        else
        {
          if (imlib.logfail(prot, u))
          {
            if (FriendActivity.instance != null) FriendActivity.instance.runOnUiThread(new Runnable() {
              public void run()
              {
                if (FriendActivity.instance != null) FriendActivity.instance.showDialog(3);
              }
            });
          }
        }
        syncIM();
        break;
      case 6: // IM friend state
      {
        id = ((Integer) s.elementAt(1)).intValue();
        u = (String) s.elementAt(2);
        nk = (String) s.elementAt(3);
        i = ((Integer) s.elementAt(4)).intValue();
        tt = "";
        // The status text in slot 5 is optional and defaults to an empty string.
        if (s.size() >= 6) tt = (String) s.elementAt(5);
        IMCard c = getimchat(id, u);
        if (c == null)
          c = new IMCard(imlib.get(id), u, nk, i, tt);
        else
        {
          c.setnick(nk);
          c.setstate(i);
          c.text = tt;
        }
        updateIM();
        break;
      }
      case 7:
        updates.addElement(s.elementAt(1));
        break;
      case 8: // message from an IM contact

        id = ((Integer) s.elementAt(1)).intValue();
        u = (String) s.elementAt(2);
        tt = (String) s.elementAt(3);
        // Messages for an IM account and user with no card are dropped.
        p = getimchat(id, u);
        if (p != null)
        {
          if (tt.startsWith("[Picture")) addmsg(p, tt, 31, 0);
          else
            addmsg(p, tt, 1, 0);
          if (chatting.indexOf(p) == -1)
          {
            chatting.add(p);
            chattinggroup.add(getImGroup(id));
            updateChattingnow();
          }
          notifyChattingChanged();
        }
        break;
      case 11: // file received
      {
        id = ((Integer) s.elementAt(1)).intValue();
        ss = (String) s.elementAt(3);
        int bytes = ((Integer) s.elementAt(4)).intValue();
        // Slot 1 picks the target: -1 is a contact by user id, -2 a chat group by room id,
        // anything else an IM account with slot 2 as the user.
        if (id == -1)
        {
          p = existuserid(((Integer) s.elementAt(2)).intValue());
        }
        else if (id == -2)
        {
          p = ChatgroupCard.get((Integer) s.elementAt(2));
        }
        else
        {
          p = getimchat(id, (String) s.elementAt(2));
        }
        if (p == null)
        {
          break;
        }
        if (chatting.indexOf(p) == -1)
        {
          chatting.add(p);
          if (id == -1) chattinggroup.add(FriendActivity.instance.group.papayafriend);
          else
            chattinggroup.add(getImGroup(id));
          updateChattingnow();
        }
        // Two lines are added: a notice with the byte count when positive, then slot 3 with flag
        // 30.
        if (bytes > 0) addmsg(p, "[File sent " + bytes + " bytes]", 2, 0);
        else
          addmsg(p, "[File sent]", 2, 0);
        addmsg(p, ss, 30, 0);
        notifyChattingChanged();
        break;
      }
      case 13: // contacts online
        for (j = 1; j < s.size(); j++)
        {
          k = ((Integer) s.elementAt(j)).intValue();
          vCard card = existuserid(k);
          if (card != null)
          {
            // online counts the online notices for the card; only the change to online sets state
            // 1 and re-sorts it.
            card.online++;
            if (card.online > 0)
            {
              if (card.state != 1)
              {
                card.setstate(1);
                all.remove(card);
                insertContact(card, order);
              }
            }
          }
        }
        updateUiContacts();
        break;
      case 14: // contacts offline
        for (j = 1; j < s.size(); j++)
        {
          k = ((Integer) s.elementAt(j)).intValue();
          vCard card = existuserid(k);
          if (card == null) continue;

          {
            // The counter never goes below 0, and only reaching 0 sets state 0 and re-sorts the
            // card.
            if (card.online > 0)
            {
              card.online--;
              if (card.online == 0)
              {
                card.setstate(0);
                all.remove(card);
                insertContact(card, order);
              }
            }
          }
        }
        updateUiContacts();
        break;
      case 15: // user status text
        tt = (String) s.elementAt(2) + " " + s.elementAt(3);
        v = existuserid(((Integer) s.elementAt(1)).intValue());
        if (v != null)
        {
          // seconds is the time in epoch seconds the status was set; here it is the arrival time.
          v.status = (String) s.elementAt(3);
          v.seconds = System.currentTimeMillis() / 1000;
        }
        break;
      case 16: // status list: userid, ?, status, age in seconds
        miniblog = (Vector) s.elementAt(1);

        for (j = 0; j < miniblog.size(); j += 4)
        {
          v = existuserid(((Integer) miniblog.elementAt(j)).intValue());
          if (v != null)
          {
            v.status = (String) miniblog.elementAt(j + 2);
            // The fourth value is the status age in seconds, so seconds holds when it was set: now
            // 1000 and age 30 give 970.
            v.seconds = System.currentTimeMillis() / 1000 - ((Long) miniblog.elementAt(j + 3)).longValue();
          }
        }
        timer = System.currentTimeMillis();
        break;
      case 17: // avatar image
      {
        int userid = (Integer) s.elementAt(1);
        // Messages without an image in slot 4 are ignored.
        if (s.size() <= 4) break;
        // User -1 is the user's own avatar: it is decoded, stored with its revision under
        // rmsmyface for loadrms, and the head image is refreshed.
        if (userid == -1)
        {
          avatar = (byte[]) s.elementAt(4);
          headimg = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
          headrev = LangUtils.intValue(s.elementAt(3));
          s1 = new Vector();
          s1.add(headrev);
          s1.add(avatar);
          util.write(rmsmyface, util.dumps(s1));
          updateUiHead();
        }
        else
        {
          int op = (Integer) s.elementAt(2);
          // Op 2 stores the bytes in the avatar cache under the user id as text, for a contact and
          // for a chat user card alike; op 4 keeps the bytes on the chat group card, which saverms
          // persists.
          if (op == 2)
          {
            v = existuserid(userid);
            if (v != null)
            {
              byte[] x1 = ((byte[]) s.elementAt(4));
              EntryActivity.instance.getAvatarCache().saveBytesWithKey(userid + "", x1);
              v.headrev = LangUtils.intValue(s.elementAt(3));
              v.requested = true;
              updateUiHead();
            }
            UserCard uv = UserCard.get(userid);
            if (uv != null)
            {
              byte[] x1 = ((byte[]) s.elementAt(4));
              EntryActivity.instance.getAvatarCache().saveBytesWithKey(userid + "", x1);
              uv.headrev = LangUtils.intValue(s.elementAt(3));
              uv.requested = true;
              notifyChattingChanged();
            }
          }
          else if (op == 4)
          {
            ChatgroupCard v1 = ChatgroupCard.get(userid);
            if (v1 != null)
            {
              byte[] x1 = ((byte[]) s.elementAt(4));
              v1.headbytes = x1;
              v1.headrev = LangUtils.intValue(s.elementAt(3));
            }
          }
        }
        break;
      }
      case 19:
        EntryActivity.instance.showInfo((String) s.elementAt(1));
        break;
      case 25: // chatroom user login/logout
      {
        ChatroomCard room = ChatroomCard.get((Integer) s.elementAt(1));
        Vector s2 = (Vector) s.elementAt(2);
        String chcmd = (String) s2.elementAt(0);

        // Slot 2 is a [command, user id, ?, name, value] vector; login adds the user to the room
        // and logout removes it, each with a notice line.
        if (chcmd.equals("login"))
        {
          u1 = new UserCard(((Integer) s2.elementAt(1)).intValue(), (String) s2.elementAt(3), ((Integer) s2.elementAt(4)).intValue());
          room.add(u1);
          addmsg(room, u1.getname() + " " + getstring(RR.string("base_enter")), 2, 0);
        }
        else if (chcmd.equals("logout"))
        {
          u1 = UserCard.get(((Integer) s2.elementAt(1)).intValue());
          room.remove(u1.userid);
          addmsg(room, u1.getname() + " " + getstring(RR.string("base_exit")), 2, 0);
        }
        notifyChattingChanged();
        break;
      }

      case 26: // chatroom message
      {
        ChatroomCard room = ChatroomCard.get((Integer) s.elementAt(1));
        if (room != null)
        {
          int userid2 = ((Integer) s.elementAt(2)).intValue();
          // A positive user id is a user message shown as "name: text" with flag 1; otherwise slot
          // 3 is a system line with flag 2.
          if (userid2 > 0)
          {
            String username = (String) s.elementAt(3);
            String msg = (String) s.elementAt(4);
            addmsg(room, username + ": " + msg, 1, userid2, LangUtils.sgetInt(s, 5, 0));
          }
          else
          {
            String msg = (String) s.elementAt(3);
            addmsg(room, msg, 2, LangUtils.sgetInt(s, 5, 0));
          }
          notifyChattingChanged();
        }
        break;
      }
      case 27: // chatroom user list after login
      {
        ChatroomCard c1 = ChatroomCard.get((Integer) s.elementAt(1));
        // Marks the room as joined and adds each listed user to it.
        c1.logged = true;
        Vector users = (Vector) s.elementAt(2);
        for (i = 0; i < users.size(); i++)
        {
          Vector pp = (Vector) users.elementAt(i);
          c1.add(new UserCard(((Integer) pp.elementAt(0)).intValue(), (String) pp.elementAt(2), ((Integer) pp.elementAt(4)).intValue()));
        }
        break;
      }
      case 34: // chatroom system message
      {
        ChatroomCard room = ChatroomCard.get((Integer) s.elementAt(1));
        addmsg(room, (String) s.elementAt(3), 2, 0);
        notifyChattingChanged();
        break;
      }
      case 36:
        funnyfact = (String) s.elementAt(1);
        break;
      case 37: // private chatroom message
      {
        sid = ((Integer) s.elementAt(1)).intValue();
        i = ((Integer) s.elementAt(2)).intValue();
        name = (String) s.elementAt(3);
        Vector vc = (Vector) s.elementAt(4);
        int flag = ((Integer) vc.elementAt(0)).intValue();
        u1 = getprivatechat(sid);

        // Only senders whose user id is in pvallow get through; others are answered with command
        // 62 carrying the session id, user id and name.
        if (pvallow.contains(new Integer(i)))
        {
          if (u1 == null)
          {
            u1 = UserCard.get(i);
            if (u1 != null)
            {
              u1.state = 1;
              chatting.add(u1);
              chattinggroup.add(FriendActivity.instance.group.chatroom);
              updateChattingnow();
            }
          }

          // 0xffffffff is -1 as an int and 0xfffffffe is -2, so -1 adds a chat line and -2 a
          // notice line; other flags add nothing.
          if (flag == 0xffffffff)
            addmsg(u1, (String) vc.elementAt(1), 1, 0);
          else if (flag == 0xfffffffe) addmsg(u1, (String) vc.elementAt(1), 2, 0);

          // The chat view is refreshed only when this conversation is the one in focus.
          if (chattingidx == chatting.indexOf(u1)) notifyChattingChanged();
        }
        else
        {
          send(62, sid, i, name);
        }
        break;
      }
      case 56: // kicked out of a chatroom
      {
        Vector kick = (Vector) s.elementAt(1);
        ChatroomCard room = ChatroomCard.get(((Integer) kick.elementAt(0)).intValue());

        addmsg(room, kick.elementAt(1) + " " + getstring(RR.string("base_kickout")), 2, 0);
        // Slot 3 of the kick vector is the removed user; when it is this user a second line is
        // added.
        if (((Integer) kick.elementAt(3)).intValue() == userid)
          addmsg(room, getstring(RR.string("base_meout")), 2, 0);

        notifyChattingChanged();
        break;
      }
      case 57: // user name lookup result
      {
        i = ((Integer) s.elementAt(1)).intValue();
        u = (String) s.elementAt(2);
        // Remembers the name and renames a temporary chat card for that user if one exists.
        unknowns.put(new Integer(i), u);
        vCard card = existuseridchatting(i);
        if (card != null)
        {
          card.ui.put(new Integer(1), u);
          updateChattingnow();
        }
        break;
      }
      case 58:
      {
        i = ((Integer) s.elementAt(1)).intValue();
        vCard card = existuseridchatting(i);
        if (card != null)
        {
          addmsg(card, (String) s.elementAt(2), 2, 0);
          notifyChattingChanged();
        }
        break;
      }
      case 63:
        showPmailnum((Vector) s.elementAt(1));
        break;
      case 71: // image upload result
      {
        Object tmpId;
        // Slot 2 is the upload id; slot 3 gives a picture id only when the message has more than
        // four elements, otherwise 0. A result above 0 counts as success.
        if (s.size() >= 3)
        {
          tmpId = s.get(2);
        }
        else
        {
          tmpId = null;
        }
        final Object uploadId = tmpId;
        final int result = LangUtils.intValue(s.get(1));
        if (uploadId instanceof Number)
        {
          int tmp = 0;
          if (s.size() > 4)
          {
            tmp = LangUtils.intValue(s.get(3));
          }
          final int pid = tmp;
          if (result > 0)
          {
            ViewUtils.runInHandlerThread(new Runnable() {
              public void run()
              {
                PapayaHomeWebActivity.instance().onImageUploaded(LangUtils.intValue(uploadId), pid);
              }
            });
          }
          else
          {
            ViewUtils.runInHandlerThread(new Runnable() {
              public void run()
              {
                PapayaHomeWebActivity.instance().onImageUploadFailed(LangUtils.intValue(uploadId));
              }
            });
          }
        }
        else if (uploadId instanceof String)
        {
          // A String id has the form "hash-id", so "123-7" sends upload 7 to the web activity with
          // hash 123; only ids with exactly two parts are dispatched.
          String uploadIdStr = (String) uploadId;
          String[] tokens = uploadIdStr.split("-");
          final int hashCode = LangUtils.intValue(tokens[0]);
          final int actualUploadId = LangUtils.intValue(tokens[1]);
          {
            int tmp = 0;
            if (s.size() > 4)
            {
              tmp = LangUtils.intValue(s.get(3));
            }
            final int pid = tmp;
            if (tokens.length == 2)
            {
              if (result > 0)
              {
                ViewUtils.runInHandlerThread(new Runnable() {
                  public void run()
                  {
                    PapayaWebActivity.fireImageUploaded(hashCode, actualUploadId, pid);
                  }
                });
              }
              else
              {
                ViewUtils.runInHandlerThread(new Runnable() {
                  public void run()
                  {
                    PapayaWebActivity.fireImageUploadFailed(hashCode, actualUploadId);
                  }
                });
              }
            }
          }
        }
        break;
      }
      case 80: // status list: userid, status, age in seconds
        vCard card = null;
        Vector statuses = (Vector) s.elementAt(1);
        // Triples of user id, status and age in seconds, handled like command 16; unknown users
        // are skipped.
        for (j = 0; j < statuses.size(); j += 3)
        {
          card = existuserid(((Integer) statuses.elementAt(j)).intValue());
          if (card == null) continue;
          card.status = (String) statuses.elementAt(j + 1);
          card.seconds = System.currentTimeMillis() / 1000 - ((Long) statuses.elementAt(j + 2)).longValue();
        }
        break;
      case 90: // chatroom list
      {
        // The room list is rebuilt from scratch; cards are not kept locally and later lookups go
        // through ChatroomCard.get.
        ChatroomCard.all.removeAllElements();
        Vector c = (Vector) s.elementAt(1);
        Vector r = new Vector();
        r.add(Integer.valueOf(81));
        for (i = 0; i < c.size(); i++)
        {
          Vector vv = (Vector) c.elementAt(i);
          ChatroomCard cc = new ChatroomCard(((Integer) vv.elementAt(0)).intValue(), (String) vv.elementAt(1), ((Integer) vv.elementAt(2))
              .intValue(), ((Integer) vv.elementAt(3)).intValue(), ((Integer) vv.elementAt(4)).intValue(), ((Integer) vv.elementAt(5))
              .intValue());
          if (!entered.contains(cc.roomid)) r.add(cc.roomid);
        }
        // Command 81 is sent only when at least one listed room is missing from entered.
        if (r.size() > 1)
        {
          con.send(r);
        }
        FriendActivity.instance.runOnUiThread(new Runnable() {
          public void run()
          {
            FriendActivity.instance.group.chatroom.notifyContentChanged();
          }
        });
        break;
      }
      case 91: // chatroom user counts
        // Pairs of room id and user count; the update time is recorded with each count.
        for (i = 1; i < s.size(); i += 2)
        {
          ChatroomCard cc = ChatroomCard.get((Integer) s.get(i));
          cc.current = (Integer) s.get(i + 1);
          cc.lastUpdate = System.currentTimeMillis();
        }
        FriendActivity.instance.runOnUiThread(new Runnable() {
          public void run()
          {
            FriendActivity.instance.group.chatroom.notifyContentChanged();
          }
        });
        break;
      case 92: // chatroom rules
        for (i = 1; i < s.size(); i += 2)
        {
          ChatroomCard cc = ChatroomCard.get((Integer) s.get(i));
          cc.rule = (String) s.get(i + 1);
        }
        break;
      case 93: // gender and birthday
        gender = ((Integer) s.elementAt(1)).intValue();
        // The birthday in slot 2 is optional.
        if (s.size() > 2)
        {
          bday = LangUtils.stringValue(s.elementAt(2));
        }
        break;
      case 97:
        newaddr = (String) s.elementAt(1);
        info = s.elementAt(2);
        query = 99;
        break;
      case 98:
      {
        String res = (String) s.elementAt(1);
        info = res;
        try
        {
          // Sleeps five seconds on this thread before setting cid, so no other command is handled
          // during that time.
          Thread.sleep(5000);
        }
        catch (Exception ex)
        {}
        cid = 9999;
        break;
      }
      case 100: // activation code request result
        j = ((Integer) s.elementAt(1)).intValue();
        // 0 appends the phone number the code was sent to; every result clears aphone and the
        // pending flag.
        if (j == 0)
        {
          info = getstring(RR.string("base_actsend")) + aphone;
        }
        else if (j == 1)
        {
          info = getstring(RR.string("base_actmore"));
        }
        else if (j == 2)
        {
          info = getstring(RR.string("base_changephone"));
        }
        aphone = null;
        waitcmd = false;
        break;
      case 102: // activation result
        j = ((Integer) s.elementAt(1)).intValue();
        // 0 means activation passed and logs in right away; other codes pick a message text.
        if (j == 0)
        {
          trylogin();
          break;
        }
        if (j == 1)
        {
          info = getstring(RR.string("base_actmatch"));
        }
        else if (j == 2)
        {
          info = getstring(RR.string("base_notlogin"));
        }
        else if (j == 3)
        {
          info = getstring(RR.string("base_numexist"));
        }
        else
        {
          info = getstring(RR.string("base_changefail"));
        }
        waitcmd = false;
        break;
      case 106:
        // Each of these commands is passed whole to the web page or web database manager on the
        // handler thread.
        final Vector d1 = s;
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run()
          {
            PPYWebPageManager.getInstance().updatePagesFromResponse(d1);
          }
        });
        break;
      case 107:
        final Vector d2 = s;
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run()
          {
            PPYWebPageManager.getInstance().checkUpdateRequest(d2);
          }
        });
        break;
      case 108:
        final Vector d3 = s;
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run()
          {
            PPYWebDatabaseManager.getInstance().serverPushedUpdate(d3);
          }
        });
        break;
      case 109:
        final Vector d4 = s;
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run()
          {
            PPYWebDatabaseManager.getInstance().updateFeatureVisible(d4);
          }
        });
        break;
      case 111: // web resource update check
        int haveupdate = (Integer) s.elementAt(1);
        // 1 asks the page manager to request the update; any other value marks the update status
        // done.
        if (haveupdate == 1)
        {
          PPYWebPageManager.getInstance().sendUpdateRequest();
        }
        else
        {
          PPYWebPageManager.getInstance().setUpdateStatus(PPYWebPageManager.UpdateStatus.Done);
        }
        break;
      case 200:
        relogin();
        break;
      case 201: // switch to another server
        // Switches host, closes the old connection ignoring errors, and logs in again only if the
        // new connection comes up.
        host = (String) s.elementAt(1);
        try
        {
          con.close();
        }
        catch (Exception ex)
        {}
        if (connect())
        {
          trylogin();
        }
        break;
      case 300: // chatgroup list
      {
        ChatgroupCard.all.removeAllElements();
        // Rebuilds the chat-group list from slot 1 onward and restores each group's cached avatar
        // revision and bytes loaded by loadrms.
        for (i = 1; i < s.size(); i++)
        {
          Vector v3 = (Vector) s.elementAt(i);
          ChatgroupCard group = new ChatgroupCard(((Integer) v3.elementAt(0)).intValue(), ((Integer) v3.elementAt(1)).intValue(),
              ((Integer) v3.elementAt(2)).intValue(), (String) v3.elementAt(3), ((Integer) v3.elementAt(4)).intValue(), ((Integer) v3
                  .elementAt(5)).intValue(), (String) v3.elementAt(6), ((Integer) v3.elementAt(7)).intValue());
          if (chatgroupheadrev.containsKey(group.roomid))
          {
            group.headrev = (Integer) chatgroupheadrev.get(group.roomid);
            group.headbytes = (byte[]) chatgroupheadbytes.get(group.roomid);
          }
        }
        chatgroupNotifyContentChanged();
        break;
      }
      case 303:
      case 306:
      {
        ChatgroupCard group = ChatgroupCard.get((Integer) s.elementAt(1));
        // The else belongs to the inner if: for a known group a zero status in slot 2 destroys it
        // and any other value shows slot 3; an unknown group does nothing.
        if (group != null) if (((Integer) s.elementAt(2)).intValue() == 0)
        {
          group.destroy();
          chatgroupNotifyContentChanged();
        }
        else
        {
          EntryActivity.instance.showInfo((String) s.elementAt(3));
        }
        break;
      }
      case 305: // chatgroup user list
      {
        ChatgroupCard group = ChatgroupCard.get((Integer) s.elementAt(1));
        if (group != null) for (i = 2; i < s.size(); i++)
        {
          Vector d6 = (Vector) s.elementAt(i);
          UserCard uc = new UserCard(((Integer) d6.elementAt(0)).intValue(), (String) d6.elementAt(1), 0);
          uc.state = ((Integer) d6.elementAt(2)).intValue();
          uc.isadmin = ((Integer) d6.elementAt(3)).intValue();
          group.add(uc);
        }
        break;
      }
      case 307:
      case 314:
      {
        ChatgroupCard group = ChatgroupCard.get((Integer) s.elementAt(1));
        if (group != null)
        {
          EntryActivity.instance.showInfo((String) s.elementAt(2));
          group.destroy();
          chatgroupNotifyContentChanged();
        }
        break;
      }
      case 309: // chatgroup message
      {
        ChatgroupCard group = ChatgroupCard.get((Integer) s.elementAt(1));
        if (group != null)
        {
          Vector c2 = (Vector) s.elementAt(2);
          i = ((Integer) c2.elementAt(0)).intValue();
          // Only a positive sender id adds a "name: text" line and opens the conversation; the
          // view is refreshed either way.
          if (i > 0)
          {
            String username = (String) c2.elementAt(1);
            String msg = (String) c2.elementAt(2);
            addmsg(group, username + ": " + msg, 1, i, 0);
            if (chatting.indexOf(group) == -1)
            {
              chatting.add(group);
              chattinggroup.add(FriendActivity.instance.group.chatgroup);
              updateChattingnow();
            }
          }
          notifyChattingChanged();
        }
        break;
      }
      case 310:
      case 311:
        tt = (String) s.elementAt(3);
        EntryActivity.instance.showInfo(tt);
        break;
      case 313: // chatgroup created
        final Vector v4 = (Vector) s.elementAt(1);
        // The new card is not stored here; the list refresh below picks it up from the chat-group
        // list.
        new ChatgroupCard(((Integer) v4.elementAt(0)).intValue(), ((Integer) v4.elementAt(1)).intValue(), ((Integer) v4.elementAt(2))
            .intValue(), (String) v4.elementAt(3), ((Integer) v4.elementAt(4)).intValue(), ((Integer) v4.elementAt(5)).intValue(),
            (String) v4.elementAt(6), ((Integer) v4.elementAt(7)).intValue());
        chatgroupNotifyContentChanged();
        break;
      case 317: // chatgroup system message
        p = ChatgroupCard.get((Integer) s.elementAt(1));
        if (p != null)
        {
          tt = (String) s.elementAt(2);
          addmsg(p, "" + tt, 2, 0);
          if (chatting.indexOf(p) == -1)
          {
            chatting.add(p);
            chattinggroup.add(FriendActivity.instance.group.chatgroup);
            updateChattingnow();
          }
          notifyChattingChanged();
        }
        break;
      case 602:
        EntryActivity.instance.appUrlInfo.put(LangUtils.sgetInt(s, 1), (String) LangUtils.sget(s, 2));
        EntryActivity.instance.appUrlInfo.fireDataStateChanged();
        break;
      case 1000: // compressed command
        int compressType = LangUtils.intValue(s.get(1));
        // Type 1 is zlib: the decompressed bytes are decoded and handled as a full message through
        // this same method, so registered handlers apply to it too.
        if (compressType == 1) // zLib Compression
        {
          byte[] bytes = (byte[]) s.get(2);
          byte[] decompressed = IOUtils.decompressZlib(new ByteArrayInputStream(bytes));
          if (decompressed != null)
          {
            handleCommand((Vector) util.loads(decompressed));
          }
          else
          {
            LogUtils.w("failed to decompress %s", s);
          }
        }
        else
        {
          LogUtils.w("unknown compress type %d", compressType);
        }
        break;
      case 10005:
        // Opens the bundle email page in the home web view unless the session is a first sign-in.
        if (!firstSignin)
        {
          ViewUtils.runInHandlerThread(new Runnable() {
            public void run()
            {
              if (PapayaHomeWebActivity.instance() != null)
              {
                PapayaHomeWebActivity.instance().openUrl(PapayaHomeWebActivity.instance().getWebServerPrefix() + "static_bundleemail");
              }
            }
          });
        }
        break;
      default:
        break;
      }
    }
    catch (Throwable t)
    {
      LogUtils.e(t, "process_commands");
    }
  }

  private void chatgroupNotifyContentChanged()
  {
    FriendActivity.instance.runOnUiThread(new Runnable() {

      public void run()
      {
        FriendActivity.instance.group.chatgroup.notifyContentChanged();
      }
    });
  }

  /**
   * Maps an IM account id to the friends-screen group for that account's vid.
   */
  private PGroup getImGroup(int id)
  {
    return FriendActivity.instance.group.getIM(imlib.get(id).vid);
  }

  private void updateUiHead()
  {
    if (FriendActivity.instance != null) FriendActivity.instance.runOnUiThread(new Runnable() {
      public void run()
      {
        if (FriendActivity.instance != null) try
        {
          FriendActivity.instance.setHeadImg();
        }
        catch (Exception ex)
        {
          LogUtils.e(ex, "setHeadImg");
        }
      }
    });
  }

  /**
   * The Object[] becomes the varargs array itself, so the message is [71, userid, i, ver].
   */
  public void requestImage(int userid, int i, int ver)
  {
    send(71, new Object[] { userid, i, ver });
  }

  private void updateUiContacts()
  {
    if (FriendActivity.instance != null) FriendActivity.instance.runOnUiThread(new Runnable() {
      public void run()
      {
        if (FriendActivity.instance != null && !needquit) FriendActivity.instance.group.updateContacts();
      }
    });
  }

  @Override
  public void run()
  {
    try
    {
      // A failed first connect pauses the loop and shows dialog 4 instead of logging in.
      if (connect()) login();
      else
      {
        paused = true;
        EntryActivity.instance.showDialogOnUiThread(4);
      }
      while (!needquit)
      {
        if (paused)
        {
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException e)
          {}
          continue;
        }
        // On loss, a game canvas that cannot persist is closed. If the last connection is under 5
        // seconds old, or reconnecting fails, the loop pauses with dialog 4; otherwise a logged
        // session logs in again. Pending game-cache requests are cleared in each case.
        if (con.state() != 2)
        {
          long interval = System.currentTimeMillis() - con.connected_time;
          if (CanvasActivity.instance != null && !CanvasActivity.instance.canPersistent())
          {
            EntryActivity.instance.runOnUiThread(new Runnable() {
              public void run()
              {
                if (CanvasActivity.instance != null)
                {
                  CanvasActivity.instance.finish();
                }
              }
            });
          }
          if (interval < 5000 || !connect())
          {
            paused = true;
            EntryActivity.instance.showDialogOnUiThread(4);
          }
          else if (logged)
          {
            trylogin();
          }
          EntryActivity.instance.getGameCache().clearRequest();
        }

        if (waitcmd)
        {
          EntryActivity.instance.checkLogin();
        }

        tick++;
        try
        {
          process_commands();
        }
        catch (Throwable t)
        {
          LogUtils.e(t, "failed to process commands");
        }

        checkgametime();
        if (engine != null)
        {
          engine.tick();
        }
        if (sel < 0)
        {
          sel = 0;
        }

        checkIdle();

        EntryActivity.instance.getWebCache().poll();

        Thread.yield(); // release control to other Java Threads
        // compute the next timer
        long t, mm, l, next;
        // Aims the next pass 50 ms after the last wakeup unless the engine picks another time:
        // lastt 1000 and now 1030 sleep 20 ms, and a late pass still sleeps 1 ms.
        mm = lastt + 50;
        if (engine != null)
        {
          next = engine.next_timer(mm);
          mm = next;
        }
        t = System.currentTimeMillis();
        l = mm - t;
        try
        {
          Thread.sleep(Math.max(1, l));
        }
        catch (InterruptedException e)
        {}
        lastt = System.currentTimeMillis();
        if (engine != null)
        {
          engine.run_timer(lastt);
        }
      }
    }
    catch (Exception ex)
    {
      LogUtils.e(ex, "exception in PapayaThread");
    }
    LogUtils.i("PapayaThread exits");
  }

  /**
   * Deletes the stored records and marks the session logged out and first-time; the in-memory
   * lists are left as they are.
   */
  public void logout()
  {
    LogUtils.i("Logging out papaya!");
    util.del(rmscontact);
    util.del(rmslogin);
    util.del(rmsim);
    util.del(rmsfact);
    util.del(rmsorder);
    util.del(rmsregister);
    util.del(rmsgameguide);
    util.del(rmsmyface);

    logged = false;
    first = true;
  }

  /**
   * Maps the UI state to a server value (1 to 29, 2 to 28, 3 to 72, anything else 0), sends it as
   * command 24, and refreshes the status buttons.
   */
  public void changeState(int st)
  {
    int server_state = 0;
    if (st == 1) server_state = 29;
    else if (st == 2) server_state = 28;
    else if (st == 3) server_state = 72;
    send(24, server_state);
    state = st;
    if (FriendActivity.instance != null) FriendActivity.instance.runOnUiThread(new Runnable() {
      public void run()
      {
        if (FriendActivity.instance != null) FriendActivity.instance.setStatusBtn();
        if (ChatActivity.instance != null) ChatActivity.instance.setStatusBtn();
      }
    });
  }

  void checkIdle()
  {
  }

  public int fontgetHeight()
  {
    // Line height as descent minus ascent, since ascent is negative.
    return (int) (font.descent() - font.ascent());
  }

  public int fontstringWidth(String s)
  {
    return (int) font.measureText(s);
  }

  public int fontsubstringWidth(String s, int x, int y)
  {
    return (int) font.measureText(s, x, y);
  }

  /**
   * Adds the text to the card locally with flag 0 first, then sends it by card type: command 6
   * with -1 and the user id for contacts or the account id and address for IM, 22 for rooms, 308
   * for chat groups, 32 with the session for private chats.
   */
  public void sendCardMessage(PapayaCard vv, String content)
  {
    addmsg(vv, content, 0, 0);
    if (vv instanceof vCard)
    {
      vCard v = (vCard) vv;
      send(6, -1, v.getuserid(), content);
    }
    else if (vv instanceof IMCard)
    {
      IMCard v = (IMCard) vv;
      send(6, v.account.id, v.getemail(), content);
    }
    else if (vv instanceof ChatroomCard)
    {
      ChatroomCard v = (ChatroomCard) vv;
      send(22, v.roomid, content);
    }
    else if (vv instanceof ChatgroupCard)
    {
      ChatgroupCard v = (ChatgroupCard) vv;
      send(308, v.roomid, content);
    }
    else if (vv instanceof UserCard)
    {
      UserCard v = (UserCard) vv;
      send(32, v.sessionid, content, v.userid, v.getname());
    }
  }

  /**
   * Logs in with command 4 and records the account in imlib before the reply arrives.
   */
  public void addnewim(int prot, String username, String password)
  {
    send(4, prot, username, password);
    imlib.add(prot, username, password);
    syncIM();
  }

  public void loginIM(IMObject p)
  {
    send(4, p.prot, p.username, p.password);
    p.state = 1;
    syncIM();
  }

  /**
   * Sends command 5 and clears the account's online and offline lists locally without waiting for
   * a reply.
   */
  public void logoffIM(IMObject p)
  {
    send(5, p.id);
    p.state = 0;
    p.online.removeAllElements();
    p.off.removeAllElements();
    syncIM();
  }

  public void syncIM()
  {
    if (FriendActivity.instance != null) FriendActivity.instance.runOnUiThread(new Runnable() {
      public void run()
      {
        if (FriendActivity.instance != null) FriendActivity.instance.group.syncIM();
      }
    });
  }

  public void showPmailnum(Vector s)
  {
    if (!PapayaConfig.enable_notification) return;
    // Shows nothing when notifications are off, the service is not running, or the list is empty.
    if (NotifyingService.instance != null && s.size() != 0) NotifyingService.instance.showNotification(s);

  }

  public void updateIM()
  {
    if (FriendActivity.instance != null) FriendActivity.instance.runOnUiThread(new Runnable() {
      public void run()
      {
        if (FriendActivity.instance != null) FriendActivity.instance.group.updateIM();
      }
    });
  }

  /**
   * Checks ChatActivity but posts through FriendActivity's UI thread, so it needs the friends
   * screen to exist.
   */
  public void notifyChattingChanged()
  {
    if (ChatActivity.instance != null)
    {
      FriendActivity.instance.runOnUiThread(new Runnable() {
        public void run()
        {
          if (ChatActivity.instance != null) ChatActivity.instance.notifyChattingchanged();
        }

      });
    }
  }

  public void updateProgress(final int progress)
  {
    if (EntryActivity.instance != null) EntryActivity.instance.runOnUiThread(new Runnable() {
      public void run()
      {
        if (EntryActivity.instance != null) EntryActivity.instance.updateProgress(progress);
      }
    });
  }

  /**
   * Builds [cmd, args...] and sends it; with no connection it only logs an error.
   */
  public void send(int cmd, final Object... args)
  {
    if (con != null)
    {
      Vector s = new Vector();
      s.add(cmd);
      for (int i = 0; i < args.length; i++)
      {
        s.add(args[i]);
      }
      con.send(s);
    }
    else
    {
      LogUtils.e("connection should NOT be null");
    }
  }

  public interface CmdHandler
  {
    void handleServerResponse(Vector<Object> response);
  }

  /**
   * Maps each number to the handler, replacing any earlier handler for it.
   */
  public void registerCmds(CmdHandler handler, Integer... cmds)
  {
    synchronized (cmdMap)
    {
      for (int i = 0; i < cmds.length; i++)
      {
        Integer cmd = cmds[i];
        cmdMap.put(cmd, handler);
      }
    }
  }

  /**
   * Removes a number only while it still maps to this handler, so one registered later by another
   * handler stays.
   */
  public void unregisterCmd(CmdHandler handler, Integer... cmds)
  {
    synchronized (cmdMap)
    {
      for (int i = 0; i < cmds.length; i++)
      {
        Integer cmd = cmds[i];
        if (cmdMap.get(cmd) == handler)
        {
          cmdMap.remove(cmd);
        }
      }
    }
  }

  public void sendCamera()
  {
    ViewUtils.startCameraActivity(FriendActivity.instance, FriendActivity.INTENT_REQUEST_CAMERA);
  }

  /**
   * Opens an image picker; the result comes back to the friends screen with request code
   * SELECT_IMAGE.
   */
  public void sendLocal()
  {
    Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
    FriendActivity.instance.startActivityForResult(it, SELECT_IMAGE);
  }

  /**
   * Sends all but the last 512-byte part with sendlarge, then command 7 with the last part to the
   * conversation in focus: the IM account id, -1 for a contact, -2 for a chat group. Other card
   * types get the local notice without a send.
   */
  public void sendPictureFinal(byte[] bytes)
  {
    PapayaCard v;
    cameraReturn = sendlarge(bytes);
    v = chatting.elementAt(chattingidx);
    if (v instanceof IMCard)
    {
      IMCard v1 = (IMCard) v;
      send(7, v1.account.id, v1.name, cameraReturn, "jpg");
    }
    else if (v instanceof vCard)
    {
      vCard v1 = (vCard) v;
      send(7, -1, v1.getuserid(), cameraReturn, "jpg");
    }
    else if (v instanceof ChatgroupCard)
    {
      ChatgroupCard v1 = (ChatgroupCard) v;
      send(7, -2, v1.roomid, cameraReturn, "jpg");
    }
    addmsg(v, "[File sending]", 2, 0);
    notifyChattingChanged();
  }

  /**
   * Adds a status line to contact cards only: state 0 offline, 1 online, anything else busy.
   */
  public void checkOnline(PapayaCard v)
  {
    if (v instanceof vCard)
    {
      if (((vCard) v).getstate() == 0)
        addmsg(v, v.getname() + " " + getstring(RR.string("base_status_offline")), 2, 0);
      else if (((vCard) v).getstate() == 1)
        addmsg(v, v.getname() + " " + getstring(RR.string("base_status_online")), 2, 0);
      else
        addmsg(v, v.getname() + " " + getstring(RR.string("base_status_busy")), 2, 0);
    }
  }

  public void updateChattingnow()
  {
    if (FriendActivity.instance != null) FriendActivity.instance.runOnUiThread(new Runnable() {
      public void run()
      {
        if (FriendActivity.instance != null) FriendActivity.instance.group.updateChattingnow();
      }
    });
  }

  /**
   * Removes the card and deletes it on the server with command 19. If another card has the same
   * user id and this one was online, its online count and state go to that card, which is
   * re-sorted; the removed card joins old.
   */
  public void delContact(PapayaCard v)
  {
    if (v == null)
    {
      return;
    }
    try
    {
      all.removeElement(v);
      if (((vCard) v).ui.get(new Integer(100)) != null)
      {
        vCard exu = existuserid(((Integer) ((vCard) v).ui.get(new Integer(100))).intValue());
        if (exu != null)
        {
          if (((vCard) v).state > 0)
          {
            all.removeElement(exu);
            exu.online = ((vCard) v).online;
            exu.state = ((vCard) v).state;
            insertContact(exu, order);
          }
        }
      }
      if (existoldid(((vCard) v).id) == null) old.addElement((vCard) v);
      revision++;
      Vector s = new Vector();
      s.addElement(new Integer(19));
      s.addElement(new Integer(((vCard) v).id));
      con.send(s);
    }
    catch (Exception ex)
    {
      LogUtils.e(ex, "Failed to delContact");
    }
  }

  /**
   * Inserts a placeholder device contact with a default name and opens the editor; the URI is kept
   * so deleteTempContact can remove it if editing is abandoned.
   */
  public void newContact()
  {
    uiid = -1;
    ContentValues values = new ContentValues();
    values.put(Contacts.People.NAME, getstring(RR.string("base_newcontact")));
    Uri uri = FriendActivity.instance.getContentResolver().insert(Contacts.People.CONTENT_URI, values);
    contactUri = uri;
    Intent intent = new Intent(Intent.ACTION_EDIT, uri);
    FriendActivity.instance.startActivityForResult(intent, PICK_CONTACT_REQUEST);
  }

  /**
   * Reads the edited device contact, uploads it as command 17, queues it in waitadd for the id
   * from command 1, then deletes the device entry.
   */
  public void insertNewContact(Intent data)
  {
    Uri contact = data.getData();

    Cursor cur = FriendActivity.instance.managedQuery(contact, new String[] { Contacts.People._ID, Contacts.People.NAME }, null, null, null);
    cur.moveToFirst();

    int id = cur.getInt(0);
    String n = cur.getString(1);

    vCard v = new vCard(cur.getInt(0), cur.getString(1));
    waitadd.addElement(v);
    revision++;
    Vector s = new Vector();
    s.addElement(new Integer(17));
    s.addElement(v.ui);
    con.send(s);

    FriendActivity.instance.getContentResolver().delete(contact, null, null);
  }

  /**
   * Writes the card to a device contact with create(1), remembers the card id in uiid, and opens
   * the editor; saveEditContact reads the result.
   */
  public void viewContact(PapayaCard card)
  {
    uiid = ((vCard) card).id;
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    Uri uri = ((vCard) card).create(1);
    contactUri = uri;
    intent = new Intent(Intent.ACTION_EDIT, uri);
    FriendActivity.instance.startActivityForResult(intent, VIEW_CONTACT_REQUEST);
    return;
  }

  /**
   * When uiid names a known card, sends command 18 with its id and the edited map and takes that
   * map locally; key 100 and key -1 are copied over when key -1 is 1. headrev -1 makes the avatar
   * count as outdated. The device entry is deleted either way.
   */
  public void saveEditContact(Intent data)
  {
    Uri contact = data.getData();
    Cursor cur = FriendActivity.instance.managedQuery(contact, new String[] { Contacts.People._ID, Contacts.People.NAME }, null, null, null);
    cur.moveToFirst();

    int id = cur.getInt(0);
    String n = cur.getString(1);

    vCard newcard = new vCard(cur.getInt(0), cur.getString(1));

    if (uiid >= 0)
    {
      vCard v = existid(uiid);

      if (v != null)
      {
        revision++;
        Vector s = new Vector();
        s.addElement(new Integer(18));
        s.addElement(new Integer(uiid));
        if (v.ui.get(new Integer(-1)) != null && ((Integer) v.ui.get(new Integer(-1))).intValue() == 1)
        {
          newcard.ui.put(new Integer(100), v.ui.get(new Integer(100)));
          newcard.ui.put(new Integer(-1), v.ui.get(new Integer(-1)));
        }
        s.addElement(newcard.ui);
        v.ui = newcard.ui;
        con.send(s);
        v.headrev = -1;

      }
    }

    FriendActivity.instance.getContentResolver().delete(contact, null, null);
  }

  public void deleteTempContact()
  {
    FriendActivity.instance.getContentResolver().delete(contactUri, null, null);
  }

  /**
   * Focuses an existing chat or appends a new one with a status line; when that chat is already in
   * focus and the chat screen is open, nothing more happens.
   */
  public void startchat(int uid)
  {
    vCard card = existuserid(uid);
    if (card == null) return;
    EntryActivity.instance.setCurrentTab(EntryActivity.IDX_FRIEND);
    if (chatting.indexOf(card) == -1)
    {
      checkOnline(card);
      chattingidx = chatting.size();
      chatting.add(card);
      chattinggroup.add(FriendActivity.instance.group.papayafriend);
      updateChattingnow();
    }
    else
    {
      if (chattingidx == chatting.indexOf(card) && ChatActivity.instance != null)
      {
        return;
      }
      chattingidx = chatting.indexOf(card);
    }
    FriendActivity.instance.startSubActivity(new ChatActivity(FriendActivity.instance));
  }

  public void loginChatroom(ChatroomCard card)
  {
    send(21, card.roomid);
  }

  public void logoutChatroom(ChatroomCard card)
  {
    card.logged = false;
    send(23, card.roomid);
  }

  public void listChatgroup(ChatgroupCard card)
  {
    send(305, card.roomid, 0);
  }

  public void blockChatGroup(ChatgroupCard card)
  {
    card.blocked = true;
    send(315, card.roomid, 1);
  }

  public void unblockChatGroup(ChatgroupCard card)
  {
    card.blocked = false;
    send(315, card.roomid, 0);
  }

  /**
   * Sends the last part as command 350 with the type "jpeg" after sendlarge sends the rest.
   */
  public void processBeforePicasa(byte[] photo)
  {
    byte[] sendretphoto = sendlarge(photo);

    Vector s = new Vector();
    s.addElement(new Integer(350));
    s.addElement(sendretphoto);
    s.addElement("jpeg");
    con.send(s);
  }

  /**
   * Hands the image URI, with read permission granted, to a fixed external uploader component.
   */
  public void uploadtoPicasa(Uri imageURI)
  {
    // Launch the picasa activity
    Intent picasaupload = new Intent(android.content.Intent.ACTION_SEND);
    picasaupload.setType("image/jpeg");
    picasaupload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    picasaupload.putExtra(Intent.EXTRA_STREAM, imageURI);
    picasaupload.setComponent(new ComponentName("com.google.android.apps.uploader",
        "com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));
    EntryActivity.instance.startActivity(picasaupload);
  }

  /**
   * Toggles the room's allow-all flag and adds every room user to pvallow or removes them; turning
   * it off also removes users allowed one by one.
   */
  public void chatroomallPrivate(ChatroomCard c)
  {
    PapayaCard v;
    if (!c.allowall)
    {
      c.allowall = true;
      // this is to turn on send to all
      for (int j = 0; j < c.users.size(); j++)
      {
        v = c.users.elementAt(j);
        if (!pvallow.contains(((UserCard) v).userid))
        {
          pvallow.addElement(((UserCard) v).userid);
        }
      }
      addmsg(c, getstring(RR.string("privateon_info")), 2, 0);

    }
    else
    {
      c.allowall = false;
      // this is to turn off send to all
      for (int j = 0; j < c.users.size(); j++)
      {
        v = c.users.elementAt(j);
        if (pvallow.contains(((UserCard) v).userid))
        {
          pvallow.removeElement(((UserCard) v).userid);
        }
      }
      addmsg(c, getstring(RR.string("privateoff_info")), 2, 0);
    }
    notifyChattingChanged();
  }

  /**
   * Reuses a private chat with the same session or appends a new one, allows the user, and focuses
   * the chat header; ChatActivity.instance must exist.
   */
  public void privatechat(UserCard selecteduser)
  {

    UserCard uc = getprivatechat(selecteduser.sessionid);
    if (uc != null) chattingidx = chatting.indexOf(uc);
    else
    {
      selecteduser.state = 1;
      chattingidx = chatting.size();
      chatting.add(selecteduser);
      chattinggroup.add(FriendActivity.instance.group.chatroom);
      updateChattingnow();
    }

    if (!pvallow.contains(selecteduser.userid)) pvallow.addElement(selecteduser.userid);

    ChatActivity.instance.changeFocusHead();
  }

  /**
   * Toggles whether private messages from this user pass the command 37 check.
   */
  public void allowchange(UserCard v)
  {
    if (pvallow.contains(v.userid))
    {
      pvallow.removeElement(v.userid);
    }
    else
    {
      pvallow.addElement(v.userid);
    }
  }

  /**
   * Tells live delegates about state 0 as a lost connection and state 2 as an established one;
   * other states and unchanged states are ignored.
   */
  @Override
  public void onConnectionStateUpdated(int oldState, int newState)
  {
    if (oldState != newState)
    {
      if (newState == 0)
      {
        synchronized (connectionDelegates)
        {
          for (int i = 0; i < connectionDelegates.size(); i++)
          {
            WeakReference<PPYConnectionDelegate> ref = connectionDelegates.get(i);
            PPYConnectionDelegate d = ref.get();
            if (d != null)
            {
              d.onConnectionLost();
            }
          }
        }
      }
      else if (newState == 2)
      {
        synchronized (connectionDelegates)
        {
          for (int i = 0; i < connectionDelegates.size(); i++)
          {
            WeakReference<PPYConnectionDelegate> ref = connectionDelegates.get(i);
            PPYConnectionDelegate d = ref.get();
            if (d != null)
            {
              d.onConnectionEstablished();
            }
          }
        }
      }
    }
  }

}
