/*
 * Hosts a GameEngine view full screen, feeds it launch parameters from the Intent, and runs an
 * in-game chat. Tapping the chat list attaches a text field to the engine; Enter posts the text
 * locally, sends it through EntryActivity.papaya and tells the engine through call("messageOut").
 * Incoming messages update the list adapter and reach the engine as "messageIn". The static
 * instance marks a live session: onCreate sets it, and finish clears it after cleanup so that
 * cleanup runs once.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;

import java.util.HashMap;

public class CanvasActivity extends Activity {
	public static CanvasActivity instance;
	public GameEngine engine;
	ListView chat;
	EditText chatinput;
	GameChatAdapter content;
	public boolean canPersistent() {
		// Bit 0x40 of the engine's game attributes.
		return engine != null && (engine.gameattribute & 0x40) > 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		engine = new GameEngine(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(engine, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		chat = new ListView(this) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					downx = event.getX();
					downy = event.getY();
				} else if (action == MotionEvent.ACTION_UP) {
					// A release within 20 pixels, measured as the sum of the horizontal and
					// vertical distances from the press, counts as a tap.
					if ((Math.abs((event.getX() - downx)) + Math.abs((event.getY() - downy))) < 20) {
						if (instance != null) {
							engine.addView(chatinput, new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
							chatinput.requestFocusFromTouch();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(chatinput, 0);
						}
					}
				}
				return super.onTouchEvent(event);
			}
			float downx, downy;
		};
		chat.setBackgroundColor(0);
		chat.setCacheColorHint(0);
		chat.setDivider(new ColorDrawable(0x00000000));
		chat.setDividerHeight(0);
		chat.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		chat.setDrawSelectorOnTop(false);
		chat.setSelector(new ColorDrawable(0x00000000));
		chatinput = new EditText(this);
		content = new GameChatAdapter(this);
		chat.setAdapter(content);
		chatinput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The listener does not check the key action, so both press and release reach it.
				// Once the first has cleared the field, the second only removes the view.
				// Returning false lets the text field still handle the key.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
					String content = chatinput.getText().toString().trim();
					if (content.length() > 0) {
						addMessage(0, EntryActivity.papaya.dispname + ": " + content);
						// The message shows locally with sender 0 before it is sent in room
						// engine.room with code 34.
						EntryActivity.papaya.send(34, engine.room, content);
						chatinput.setText("");
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(chatinput.getWindowToken(), 0);
						engine.call("messageOut", new Object[] { EntryActivity.papaya.dispname + ": " + content });
					}
					engine.removeView(chatinput);
				}
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					engine.removeView(chatinput);
				}
				return false;
			}
		});
		Intent intent = getIntent();
		byte[] script = intent.getByteArrayExtra("script");
		int attribute = intent.getIntExtra("attribute", 0);
		String[] pnames = intent.getStringArrayExtra("playernames");
		// Missing name and id arrays become empty, so the engine never receives null for them.
		// Orientation defaults to 1.
		if (pnames == null)
			pnames = new String[0];
		String[] pids = intent.getStringArrayExtra("playerids");
		if (pids == null)
			pids = new String[0];
		int roomid = intent.getIntExtra("roomid", 0);
		int myid = intent.getIntExtra("myid", 0);
		int gameid = intent.getIntExtra("gameid", 0);
		int orientation = intent.getIntExtra("orientation", 1);
		int roomattr = intent.getIntExtra("roomattr", 0);
		setRequestedOrientation(orientation);
		engine.initialize(orientation, roomid, myid, pnames, pids, script, gameid, attribute, roomattr);

		// These statics are set only after the engine is initialized, and finish clears them.
		EntryActivity.papaya.engine = engine;
		instance = this;
		FlurryAgent.onStartSession(this, PapayaConfig.flurry_key);
		HashMap<String, String> eparam = new HashMap<String, String>();
		eparam.put("gameid","" + gameid);
		FlurryAgent.onEvent("play game",eparam);
	}

	public void addSystemMessage(final String m) {
		// The adapter changes on the calling thread. The notify and engine callback go to the UI
		// thread, and the engine receives (0, text).
		content.addSystemMessage(m);
		runOnUiThread(new Runnable() {
			public void run() {
				content.notifyDataSetChanged();
				engine.call("messageIn", new Object[] { 0, m });
			}
		});
	}

	public void addMessage(final int who, final String m) {
		content.addMessage(who, m);
		runOnUiThread(new Runnable() {
			public void run() {
				content.notifyDataSetChanged();
				// Scrolls to the newest message, then passes (1, text, sender) to the engine.
				chat.setSelection(content.messages.size() - 1);
				engine.call("messageIn", new Object[] { 1, m, who });
			}
		});
	}

	public void finish() {
		super.finish();
		// The instance check makes a second call skip cleanup and the analytics session end.
		if (instance != null) {
			FlurryAgent.onEndSession(instance);
			engine.cleanup();
			chat = null;
			chatinput = null;
			content = null;
			instance = null;
			EntryActivity.papaya.engine = null;
		}
	}

	public void onDestroy() {
		super.onDestroy();
		if (PapayaGameWebActivity.instance() != null)
			PapayaGameWebActivity.instance().onGameClosed();
	}

	public void onPause() {
		// shouldPause is changed while holding engine.timers, the same lock onResume uses to clear
		// it. glview is read through get() and may yield null, so each use checks it.
		synchronized (engine.timers) {
			engine.shouldPause = true;
		}
		if (engine.glview != null) {
			GLSurfaceView v = engine.glview.get();
			if (v != null)
				v.onPause();
		}
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		synchronized (engine.timers) {
			engine.shouldPause = false;
		}
		if (engine.glview != null) {
			GLSurfaceView v = engine.glview.get();
			if (v != null)
				v.onResume();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming Back stops the default handling, so Back never closes the game from here.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
