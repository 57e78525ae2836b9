package com.jalvedex.chat;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.web.App;
import com.jalvedex.web.PapayaWebActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
  /**
   * Host shim: the phone's contacts provider (the old "contacts" authority), which Robolectric
   * lacks. Rows live in memory; people/#/phones etc. are rows of that kind for person #, and a
   * column a row lacks is read from its person (so phones have a name).
   */
  public static class Book extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();
    long next = 1;

    @Override
    public boolean onCreate() {
      ContentValues g = new ContentValues();
      g.put("_kind", "groups");
      // Every phone starts with this group row; the export test keeps only groups rows when it
      // wipes the phone.
      g.put("_id", next++);
      g.put("system_id", "Contacts");
      rows.add(g);
      return true;
    }

    static String kind(List<String> p) {
      // people/#/phones gives "phones"; people and people/# give "people".
      return p.size() == 3 ? p.get(2) : p.get(0);
    }

    boolean match(ContentValues r, List<String> p) {
      if (!kind(p).equals(r.get("_kind"))) return false;
      if (p.size() == 1) return true;
      long id = Long.parseLong(p.get(1));
      // people/# matches by _id; people/#/phones matches by the row's person.
      return id == (p.size() == 2 ? r.getAsLong("_id") : r.getAsLong("person"));
    }

    Object value(ContentValues r, String col) {
      // A row's own column wins; only rows tied to a person fall back to that person, so a phone
      // row reports its owner's name.
      if (r.containsKey(col) || !r.containsKey("person")) return r.get(col);
      for (ContentValues o : rows) if ("people".equals(o.get("_kind")) && o.get("_id").equals(r.get("person"))) return o.get(col);
      return null;
    }

    @Override
    public synchronized Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
      // Selection, arguments and order are ignored; rows come back in insertion order.
      MatrixCursor c = new MatrixCursor(cols);
      for (ContentValues r : rows) {
        if (!match(r, u.getPathSegments())) continue;
        Object[] o = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) o[i] = value(r, cols[i]);
        c.addRow(o);
      }
      return c;
    }

    @Override
    public synchronized Uri insert(Uri u, ContentValues v) {
      List<String> p = u.getPathSegments();
      ContentValues r = new ContentValues(v);
      r.put("_kind", kind(p));
      r.put("_id", next++);
      // A child row is tied to the person in segment 1.
      if (p.size() == 3) r.put("person", Long.parseLong(p.get(1)));
      rows.add(r);
      // Inserting into people returns people/#, which addToPhone extends to people/#/phones.
      return ContentUris.withAppendedId(u, r.getAsLong("_id"));
    }

    /** people/#: the person and its rows. */
    @Override
    public synchronized int delete(Uri u, String sel, String[] args) {
      Long id = Long.parseLong(u.getPathSegments().get(1));
      int n = rows.size();
      // && binds tighter than ||: this removes the people row with that id and every row whose
      // person is that id.
      rows.removeIf(r -> "people".equals(r.get("_kind")) && id.equals(r.getAsLong("_id")) || id.equals(r.getAsLong("person")));
      return n - rows.size();
    }

    @Override
    public int update(Uri u, ContentValues v, String sel, String[] args) {
      return 0;
    }

    @Override
    public String getType(Uri u) {
      return null;
    }
  }

  Book book;

  @Before
  public void phone() {
    // Registered under the "contacts" authority that the Contacts.People URIs use.
    book = Robolectric.setupContentProvider(Book.class, "contacts");
  }

  @After
  public void quit() {
    App.quit();
  }

  /** A contact with a mobile number, put in the phone as its contacts app would. */
  static Uri addToPhone(String name, String mobile) {
    ContentValues v = new ContentValues();
    v.put(Contacts.People.NAME, name);
    Uri person = RuntimeEnvironment.getApplication().getContentResolver().insert(Contacts.People.CONTENT_URI, v);
    v.clear();
    v.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
    v.put(Contacts.Phones.NUMBER, mobile);
    RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.withAppendedPath(person, "phones"), v);
    return person;
  }

  /** Names of the people in the phone. */
  static TreeSet<String> phoneNames() {
    TreeSet<String> r = new TreeSet<>();
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Contacts.People.CONTENT_URI,
        new String[] { "name" }, null, null, null);
    while (c.moveToNext()) r.add(c.getString(0));
    c.close();
    return r;
  }

  static TreeSet<String> names(PGroup g) {
    TreeSet<String> r = new TreeSet<>();
    for (PapayaCard c : g.all) r.add(c.getname());
    return r;
  }

  /** The home tab's page, where the pages' links run. */
  static PapayaWebActivity page() {
    return (PapayaWebActivity) EntryActivity.instance.getLocalActivityManager().getActivity("papaya0");
  }

  /** Runs a page's sync link and waits until its progress dialog (1) is gone and the condition holds. */
  static void sync(String link, java.util.function.BooleanSupplier done) {
    ShadowActivity entry = Shadow.extract(EntryActivity.instance);
    page().openUrl("papaya://" + link);
    // The progress dialog must be up as soon as the link is opened.
    assertTrue(entry.getDialogById(1).isShowing());
    // Null because removeDialog forgets the dialog once it is dismissed.
    assertTrue(App.waitFor(() -> entry.getDialogById(1) == null && done.getAsBoolean(), 20000));
  }

  /** The first view of that class in the tree (a Button: with that text). */
  public static <T extends View> T find(View v, Class<T> cls, int text) {
    // text 0 matches any view of the class; a non-zero text assumes the view is a Button.
    if (cls.isInstance(v) && (text == 0 || ((Button) v).getText().toString().equals(EntryActivity.instance.getString(text))))
      return cls.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), cls, text);
      if (t != null) return t;
    }
    return null;
  }

  @Test
  public void mergeUploadsThePhonesContactsShowsFriendsAndDeletes() throws Exception {
    String me = "558" + System.nanoTime() % 10000000;
    FriendAdapter list = ImTest.friends(me).group;
    ImTest.Peer ann = new ImTest.Peer(); // a registered user
    addToPhone("Ann", ann.phone);
    ContentValues home = new ContentValues(); // Bob's home address: a contact method, not an email
    home.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
    home.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
    home.put(Contacts.ContactMethods.DATA, "1 Main St");
    RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.withAppendedPath(addToPhone("Bob", "5550000001"), "contact_methods"), home);
    sync("synccontactsmerge", () -> names(list.papayafriend).contains("Ann"));
    assertEquals("[Bob]", names(list.nonpapayafriend).toString());
    // Bob's only extra detail is a postal address, so he gets "~" as his email rather than the
    // address.
    assertEquals("~", ((vCard) list.nonpapayafriend.all.get(0)).getemail());
    assertEquals("[Ann]", names(list.papayafriend).toString());
    assertEquals("[Ann, Bob]", phoneNames().toString());

    PGroup g = list.nonpapayafriend; // Bob deleted in the list's delete mode
    // Delete mode, then select the row, then confirm.
    find(g.bottom, Button.class, RR.string("delete")).performClick();
    find(g.getView(0, null), ImageButton.class, 0).performClick();
    find(g.getView(0, null), Button.class, RR.string("delete")).performClick();
    assertTrue(names(g).isEmpty());
    ann.s.close();

    // Logs out and logs in again as the same user, so the lists come from the server alone.
    page().openUrl("papaya://papayalogout"); // the server kept Ann and dropped Bob
    assertTrue(App.waitFor(() -> EntryActivity.instance == null, 10000));
    App.quit();
    ImTest.friends(me);
    assertTrue(App.waitFor(() -> names(FriendActivity.instance.group.papayafriend).contains("Ann"), 10000));
    assertTrue(names(FriendActivity.instance.group.nonpapayafriend).isEmpty());
  }

  @Test
  public void exportWritesServerContactsIntoThePhoneImportDropsOthersAndAPickedNumberGoesToThePage() throws Exception {
    FriendAdapter list = ImTest.friends("559" + System.nanoTime() % 10000000).group;
    addToPhone("Ann", "5551110001");
    addToPhone("Bob", "5551110002");
    sync("synccontactsmerge", () -> names(list.nonpapayafriend).size() == 2);

    // Everything but the groups row goes: a new phone, which then gets one contact of its own.
    book.rows.removeIf(r -> !"groups".equals(r.get("_kind"))); // a new phone, with one contact of its own
    addToPhone("Carl", "5551110003");
    sync("synccontactsexport", () -> true);
    // After export the phone holds exactly the server's two contacts; Carl is not among them.
    assertEquals("[Ann, Bob]", phoneNames().toString());

    PapayaWebActivity page = page(); // the page's address book gets the numbers written into the phone
    page.openUrl("papaya://showaddressbook");
    assertTrue(App.waitFor(() -> App.activity(AddFromContactActivity.class) != null, 5000));
    AddFromContactActivity picker = App.activity(AddFromContactActivity.class);
    ListView lv = (ListView) picker.findViewById(RR.id("phonelist"));
    Cursor c = ((SimpleCursorAdapter) lv.getAdapter()).getCursor();
    int ann = 0;
    while (c.moveToPosition(ann) && !"Ann".equals(c.getString(1))) ann++;
    lv.performItemClick(null, ann, 0);
    assertTrue(picker.isFinishing());
    ShadowActivity pick = Shadow.extract(picker);
    ((ShadowActivity) Shadow.extract(page)).receiveResult(picker.getIntent(), pick.getResultCode(), pick.getResultIntent());
    ShadowWebView web = Shadows.shadowOf(App.script(page).getWebView());
    assertTrue(web.getLastLoadedUrl().contains("addressbookselected('Ann', '5551110001')"));
    // Host: once a page has loaded, Robolectric reports every later loadUrl, a script call too, as
    // a page load, and the app answers a load with a script call: stop that endless round here.
    web.performNoPageLoadClientCallbacks();

    // Bob is removed from the phone directly, not through the app.
    book.rows.removeIf(r -> "Bob".equals(r.get("name")));
    sync("synccontactsimport", () -> true); // Bob, gone from the phone, leaves the list
    assertEquals("[Ann]", names(list.nonpapayafriend).toString());
  }
}
