package com.jalvedex.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

/**
 * The status picker's rows: position 0, 1, 2 stand for states 1 online, 2 idle, 3 busy, each with
 * its "state_<n>" icon.
 */
public class StatusAdapter extends BaseAdapter {
	static final String[] labels = { "state_online", "state_idle", "state_busy" };
	Context context;
	
	public StatusAdapter(Context c) {
		context = c;
	}
	
	public int getCount() {
		return labels.length;
	}
	
	public Object getItem(int position) {
		return null;
	}
	
	public long getItemId(int position) {
		// The id is the position, not the state; add 1 for the state.
		return position;
	}
	
	public View getView(int idx, View convertView, ViewGroup group) {
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		ImageView iv = new ImageView(context);
		// The icon name comes from the position, so row 0 uses "state_1". labels must stay in
		// state order 1, 2, 3.
		iv.setImageResource(RR.drawable("state_" + (idx + 1)));
		iv.setPadding(0, 0, 10, 0);
		row.addView(iv);
		TextView tv = new TextView(context);
		tv.setText(EntryActivity.instance.getString(RR.string(labels[idx])));
		tv.setTextSize(24.0f);
		row.addView(tv);
		row.setPadding(0, 10, 0, 10);
		return row;
	}
}
