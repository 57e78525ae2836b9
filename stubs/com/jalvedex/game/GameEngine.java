package com.jalvedex.game;

// Stand-in for the game engine: the real one is a whole script engine and renderer whose script
// format nothing in this project defines. This one runs a plain text script: one step a line,
// fields split by '|', each step handed to one of the engine-side pieces the app already has.
// A line "name:" starts the group of steps that call(name, args) runs; steps before the first
// group run at start. "$1", "$2"... in a step stand for the call's arguments, "$me" for my id.
//   image|key|index|x|y|anchor      draw image index of the GameCache resource key (CNG4)
//   text|fontkey|x|y|anchor|string  draw a string with the vFont resource fontkey
//   alert|id|message|label...       AlertTask; a button calls alertClicked(id, button, label)
//   ask|id|message|label|group...   AlertCallClickListener: a button runs its group
//   label|index|x|y|size|color      NameLabelTask (player name)     unlabel|index
//   blink|index                     loops a fade on a name label (AnimationRestartListener)
//   userinfo|index  url|url  vibrate|ms  quit|score|extra...  finish  close
//   timer|ms|group                  runs group after ms
//   send|arg...                     in-game message to the table: command 22 [room, args...]
//   game|id                         the game's id (183 carries none; score pages and restarts use it)
//   locate                          position fixes run the group "position" with latE6, lngE6
// Server messages 22 run the group "message" with the message's arguments.

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Vector;

public class GameEngine extends AbsoluteLayout {
	public int gameattribute, room, gameid, foescore, _userScore;
	public String[] ids, names;
	public final Vector<Object[]> timers = new Vector<Object[]>();
	public boolean shouldPause;
	public WeakReference<GLSurfaceView> glview;
	public PapayaThread papaya;
	public CanvasActivity context;
	public Paint canvasFont = new Paint();
	public float scaleX = 1, scaleY = 1;
	public HashMap<Integer, TextView> nameLabels = new HashMap<Integer, TextView>();

	private HashMap<String, Vector<String[]>> groups = new HashMap<String, Vector<String[]>>();
	private final Vector<String[]> drawn = new Vector<String[]>();
	private HashMap<String, Object> loaded = new HashMap<String, Object>();
	private int myid;
	private boolean started;

	public GameEngine(CanvasActivity activity) {
		super(activity);
		context = activity;
		papaya = EntryActivity.papaya;
		setId(RR.id("gameengine_layout"));
		setWillNotDraw(false);
	}

	public void initialize(int orientation, int roomid, int myid, String[] names, String[] ids,
			byte[] script, int gameid, int attribute, int roomattr) {
		this.room = roomid;
		this.myid = myid;
		this.names = names;
		this.ids = ids;
		this.gameid = gameid;
		this.gameattribute = attribute;
		String group = "";
		groups.put(group, new Vector<String[]>());
		for (String line : new String(script == null ? new byte[0] : script).split("\n")) {
			line = line.trim();
			if (line.endsWith(":")) {
				group = line.substring(0, line.length() - 1);
				groups.put(group, new Vector<String[]>());
			} else if (line.length() > 0) {
				groups.get(group).add(line.split("\\|", -1));
			}
		}
		addView(context.chat, new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, 120, 0, 0));
	}

	public void reinitialize(int tid) {
		room = tid;
		drawn.clear();
		postInvalidate();
		started = false;
	}

	public void cleanup() {
		synchronized (timers) {
			timers.clear();
		}
		groups.clear();
		loaded.clear();
		if (PPYLocationListener.instance != null)
			PPYLocationListener.instance.unregister(this);
	}

	public Object call(String name, Object[] args) {
		Vector<String[]> steps = groups.get(name);
		if (steps != null) {
			for (String[] step : steps) {
				String[] s = new String[step.length];
				for (int i = 0; i < s.length; i++)
					s[i] = arg(step[i], args);
				run(s);
			}
		}
		return null;
	}

	public void callfunc(ObjNative func, Object[] args) {
		call(func.name, args);
	}

	public void handleGameScript(Vector<Object> data) {
		call("message", data.subList(2, data.size()).toArray());
	}

	public void requestResponsed(String key) {
		postInvalidate();
	}

	/** The network thread's beat: the start steps run on the first one, once the canvas is up. */
	public void tick() {
		if (!started) {
			started = true;
			call("", null);
		}
	}

	public long next_timer(long next) {
		synchronized (timers) {
			for (Object[] t : timers)
				next = Math.min(next, (Long) t[0]);
		}
		return next;
	}

	public void run_timer(long now) {
		Vector<Object[]> due = new Vector<Object[]>();
		synchronized (timers) {
			if (shouldPause)
				return;
			for (Object[] t : timers)
				if ((Long) t[0] <= now)
					due.add(t);
			timers.removeAll(due);
		}
		for (Object[] t : due)
			call((String) t[1], null);
	}

	public void onPositionChanged(int latE6, int lngE6) {
		call("position", new Object[] { latE6, lngE6 });
	}

	private String arg(String field, Object[] args) {
		if (field.equals("$me"))
			return "" + myid;
		if (field.startsWith("$") && args != null) {
			int i = LangUtils.parseInt(field.substring(1)) - 1;
			if (i >= 0 && i < args.length)
				return args[i] instanceof byte[] ? new String((byte[]) args[i]) : String.valueOf(args[i]);
		}
		return field;
	}

	private void run(String[] s) {
		String verb = s[0];
		if (verb.equals("image") || verb.equals("text")) {
			if (!EntryActivity.instance.getGameCache().existResource(s[1]))
				EntryActivity.instance.getGameCache().requestResource(s[1]);
			drawn.add(s);
			postInvalidate();
		} else if (verb.equals("alert")) {
			Vector<Object> v = new Vector<Object>();
			v.add(s[1]);
			v.add(s[2].getBytes());
			v.add(0);
			for (int i = 3; i < s.length; i++)
				v.add(s[i].getBytes());
			context.runOnUiThread(new AlertTask(this, v));
		} else if (verb.equals("ask")) {
			final Vector<Object> v = new Vector<Object>();
			v.add(s[1]);
			for (int i = 3; i + 1 < s.length; i += 2) {
				v.add(s[i]);
				v.add(new ObjNative(s[i + 1]));
			}
			final String message = s[2];
			context.runOnUiThread(new Runnable() {
				public void run() {
					CustomDialog dialog = new CustomDialog.Builder(context).setTitle(RR.string("note"))
						.setMessage(message).create();
					if (v.size() > 1)
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, (String) v.get(1), new AlertCallClickListener(GameEngine.this, v, 1, 0));
					if (v.size() > 3)
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (String) v.get(3), new AlertCallClickListener(GameEngine.this, v, 3, 1));
					if (v.size() > 5)
						dialog.setButton(DialogInterface.BUTTON_NEUTRAL, (String) v.get(5), new AlertCallClickListener(GameEngine.this, v, 5, 2));
					dialog.show();
				}
			});
		} else if (verb.equals("label")) {
			Object[] values = new Object[s.length - 1];
			for (int i = 1; i < s.length; i++)
				values[i - 1] = (int) Long.parseLong(s[i]);
			context.runOnUiThread(new NameLabelTask(this, values));
		} else if (verb.equals("unlabel")) {
			context.runOnUiThread(new RemoveNameLabelTask(this, LangUtils.parseInt(s[1])));
		} else if (verb.equals("blink")) {
			final TextView view = nameLabels.get(LangUtils.parseInt(s[1]));
			if (view != null) {
				final AnimationSet set = new AnimationSet(true);
				set.addAnimation(new AlphaAnimation(1, 0.3f));
				set.setDuration(500);
				set.setAnimationListener(new AnimationRestartListener(this, view, set));
				context.runOnUiThread(new Runnable() {
					public void run() {
						view.startAnimation(set);
					}
				});
			}
		} else if (verb.equals("userinfo")) {
			context.runOnUiThread(new UserInfoTask(this, LangUtils.parseInt(s[1])));
		} else if (verb.equals("url")) {
			context.runOnUiThread(new OpenUrlTask(this, s[1]));
		} else if (verb.equals("vibrate")) {
			new VibrateThread(this, (Vibrator) context.getSystemService(CanvasActivity.VIBRATOR_SERVICE),
				LangUtils.parseInt(s[1])).start();
		} else if (verb.equals("quit")) {
			Vector<Object> extra = new Vector<Object>();
			for (int i = 2; i < s.length; i++)
				extra.add(s[i]);
			context.runOnUiThread(new QuitConfirmTask(this, LangUtils.parseInt(s[1]), extra));
		} else if (verb.equals("finish")) {
			context.runOnUiThread(new FinishActivityTask(this));
		} else if (verb.equals("close")) {
			context.runOnUiThread(new FinishActivityTask(this));
		} else if (verb.equals("timer")) {
			synchronized (timers) {
				timers.add(new Object[] { System.currentTimeMillis() + LangUtils.parseInt(s[1]), s[2] });
			}
		} else if (verb.equals("game")) {
			gameid = LangUtils.parseInt(s[1]);
		} else if (verb.equals("send")) {
			Object[] args = new Object[s.length];
			args[0] = room;
			System.arraycopy(s, 1, args, 1, s.length - 1);
			papaya.send(22, args);
		} else if (verb.equals("locate")) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					PPYLocationListener.getInstance().register(GameEngine.this);
				}
			});
		} else {
			LogUtils.w("unknown game step %s", verb);
		}
	}

	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		scaleX = w / (float) papaya.lw;
		scaleY = h / (float) papaya.lh;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.scale(scaleX, scaleY);
		for (String[] s : drawn.toArray(new String[0][])) {
			byte[] data = EntryActivity.instance.getGameCache().data(s[1]);
			if (data == null)
				continue;
			if (!loaded.containsKey(s[1]))
				loaded.put(s[1], s[0].equals("image") ? new CNG4(data) : new vFont(data));
			Object res = loaded.get(s[1]);
			if (res instanceof CNG4)
				((CNG4) res).drawImage(LangUtils.parseInt(s[2]), 0, LangUtils.parseInt(s[3]),
					LangUtils.parseInt(s[4]), LangUtils.parseInt(s[5]), canvas);
			else
				((vFont) res).drawString(s[5], LangUtils.parseInt(s[2]), LangUtils.parseInt(s[3]),
					LangUtils.parseInt(s[4]), canvas);
		}
	}
}
