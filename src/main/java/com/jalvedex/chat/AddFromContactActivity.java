/*
 * Queries the contacts provider for every phone entry in its default sort order and binds each
 * name and number into a two-line row. A tap reads the chosen row back out of the same cursor to
 * build the result, so the list and the click handler share one cursor.
 */
package com.jalvedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.jalvedex.base.RR;

/**
 * Lists the phone's contact numbers; tapping one returns RESULT_OK with the extras "name" and
 * "phone" to the page that asked for it (request 5). Back returns RESULT_CANCELED.
 */
public class AddFromContactActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RR.layout("addfromcontact"));
		setTitle(RR.string("chat_addphonebook"));
		// managedQuery ties the cursor to this activity's lifecycle; the projection order (_ID,
		// NAME, NUMBER) is what the click handler's column indexes 1 and 2 rely on.
		final Cursor cur = managedQuery(Contacts.Phones.CONTENT_URI,
				new String[] { Contacts.Phones._ID, Contacts.Phones.NAME, Contacts.Phones.NUMBER },
				null, null, Contacts.Phones.DEFAULT_SORT_ORDER);
		ListView lv = (ListView)findViewById(RR.id("phonelist"));
		lv.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cur,
				new String[] { Contacts.Phones.NAME, Contacts.Phones.NUMBER },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
				// The list position equals the cursor row because the adapter binds rows in cursor
				// order, and the cursor must be moved there before getString reads the columns.
				cur.moveToPosition(idx);
				Intent data = new Intent();
				data.putExtra("name", cur.getString(1));
				data.putExtra("phone", cur.getString(2));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
