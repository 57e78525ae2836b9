/*
 * Background service that polls the web host every ten minutes for a notification for the stored
 * user id and posts it to the status bar; tapping it opens EntryActivity at the matching page.
 * Polling runs only while no EntryActivity exists: EntryActivity stops it on create and restarts
 * it on destroy. A boot receiver starts the service after a reboot, and state lives in static
 * fields shared with the inner classes.
 */
package com.jalvedex.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;

public class NotifyingService extends Service {
	/**
	 * Storage key for the saved user id; while userid stays -1, startCheckService does nothing.
	 */
	public static final String rms_userid = "papayauserid";
	public static final int PMAIL_NOTIFICATIONS = 1;
	/**
	 * Ten minutes in milliseconds, 600000.
	 */
	public static final long CHECK_INTERVAL = 10 * 60 * 1000;
	public static int userid = -1;
	public static NotifyingService instance = null;
	public static NotificationManager mNM = null;
	/**
	 * Last data shown: title, Integer type, then optional text.
	 */
	public static Vector lastNotification = new Vector();
	public static int type = -1;
	public static Timer timermail = null;
	 
	
	public static class BootReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.startService(new Intent(context, NotifyingService.class));
		}
	}

	public static class ClickService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		/**
		 * Uses the static type from the last notification. A running EntryActivity is brought
		 * forward and shows the page directly; otherwise the type goes in as the extra "0", "1" or
		 * "2" for checkReason.
		 */
		@Override
		public void onStart(Intent intent, int startid) {
			super.onStart(intent, startid);
			stopSelf();
			if(EntryActivity.instance!=null)
			{
				startActivity(new Intent(this, EntryActivity.class).setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK));
				EntryActivity.instance.showWindow(type);
			}else{
				startActivity(new Intent(this, EntryActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("" + type, true));
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// At boot no activity has run: configuration and resource ids must be loaded here.
		PapayaConfig.setup(this);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		instance=this ;
		// userid stays -1 when nothing was saved, so no polling starts.
		if (util.exist(rms_userid))
			userid = LangUtils.intValue(util.loads(util.read(rms_userid)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		stopCheckService();
		clearNotification();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		
		// Polls only when no EntryActivity exists.
		if (EntryActivity.instance == null)
			startCheckService();
	}

	/**
	 * Element 1 must be an Integer. Three elements post title and text, two post the title with
	 * empty text, and any other size posts nothing; the fixed id replaces any earlier
	 * notification.
	 */
	public void showNotification(Vector s) {
		lastNotification = s;
		type = (Integer) s.elementAt(1);
		Notification n = new Notification();
		n.icon = RR.drawable("notify");
		n.when = System.currentTimeMillis();
		PendingIntent contentIntent = PendingIntent.getService(this, 0,
				new Intent(this, ClickService.class), 0);
		
		if (s.size()==3)
		{
			n.setLatestEventInfo(this, s.elementAt(0).toString(), s.elementAt(2)
			.toString(), contentIntent);

			mNM.notify(PMAIL_NOTIFICATIONS, n);
		}
		else if (s.size()==2)
		{
			n.setLatestEventInfo(this, s.elementAt(0).toString(), "", contentIntent);
			
			mNM.notify(PMAIL_NOTIFICATIONS, n);
		}
	}

	public void clearNotification() {
		mNM.cancel(PMAIL_NOTIFICATIONS);
	}

	public void startCheckService() {
		if (userid == -1)
			return;

		try {
			// Cancels any earlier timer so only one poller runs.
			if (timermail != null)
				timermail.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		timermail = new Timer();

		// The first check runs immediately, then every CHECK_INTERVAL, on the Timer's own thread.
		timermail.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				getMailUpdate();
			}
		}, 0, CHECK_INTERVAL);
	}

	/**
	 * Expects a JSON array of title, type and text; any network or parse failure is printed and
	 * nothing is posted.
	 */
	public void getMailUpdate() {
		try {
			JSONArray arr = new JSONArray(IOUtils
					.stringFromStream(new URL(PapayaConfig.DEFAULT_WEB_HOST
							+ "notify?uid=" + userid).openStream()));

			Vector s = new Vector();
			String main = arr.getString(0);
			type=arr.getInt(1);
			String sub = arr.getString(2);
			s.addElement(main);
			s.addElement(type);
			s.addElement(sub);
			instance.showNotification(s);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void stopCheckService() {
		if (timermail != null)
		{
			timermail.cancel();
			timermail = null;
		}
	}
}
