/*
 * Supplies chat lines to a list view, each as a text view colored by message source. System
 * messages use source 0 and addMessage shifts the caller's source up by one, so the two never
 * collide. The item count is cached, and added messages appear only after notifyDataSetChanged
 * resets it.
 */
package com.jalvedex.game;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

public class GameChatAdapter extends BaseAdapter {

	class ChatMessage {
		int source;
		String message;
		/**
		 * Internal 2 (caller source 1) is red and internal 1 (caller source 0) is magenta; system
		 * and other sources use syscolor.
		 */
		int color() { 
			return source==2 ? Color.RED : source==1 ? Color.MAGENTA : syscolor; 
		}
		ChatMessage(int source, String message) {
			this.source = source;
			this.message = message;
		}
	}
	
	Vector<ChatMessage> messages = new Vector<ChatMessage>();
	int syscolor = 0xFFFFFFFF;
	Vector<Integer> colors = new Vector<Integer>();
	int alpha = 100;
	int fontsize = 14;
	CanvasActivity parent;
	int count = -1;
	
	public GameChatAdapter(CanvasActivity canvas) {
		this.parent = canvas;
	}
	
	public void addSystemMessage(String msg) {
		messages.add(new ChatMessage(0, msg));
	}
	
	public void addMessage(int source, String msg) {
		messages.add(new ChatMessage(source+1, msg));
	}
	
	@Override
	public int getCount() {
		// A value of -1 means stale; it is recomputed here and kept until notifyDataSetChanged.
		return count != -1 ? count : (count=messages.size());
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage m = messages.elementAt(position);
		TextView textView = new TextView(this.parent);
		textView.setTextSize(fontsize);
		textView.setText(m.message);
		textView.setTextColor(m.color());
		textView.setBackgroundColor(Color.TRANSPARENT);
		return textView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		count = -1;
		super.notifyDataSetChanged();
	}

}
