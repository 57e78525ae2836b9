package com.jalvedex.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

/**
 * The friend list's function menu rows: call, SMS and edit friends.
 */
public class FunctionAdapter extends BaseAdapter {
	/**
	 * Rows appear in this order. Each entry is a string resource name looked up through RR, so
	 * each must exist as a string resource.
	 */
	static final String[] labels = { "call_friends", "sms_friends", "edit_friends" };
	Context context;
	
	public FunctionAdapter(Context c) {
		context = c;
	}
	
	public int getCount() {
		return labels.length;
	}
	
	/**
	 * There is no item object; callers go by position, which is also the id.
	 */
	public Object getItem(int position) {
		return null;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Builds a new row on every call without using convertView. idx must be below labels.length.
	 */
	public View getView(int idx, View convertView, ViewGroup group) {
		LinearLayout row = new LinearLayout(context);
		TextView tv = new TextView(context);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setText(EntryActivity.instance.getString(RR.string(labels[idx])));
		tv.setTextSize(24.0f);
		row.addView(tv);
		row.setPadding(0, 10, 0, 10);
		return row;
	}
}
