/*
 * Runs the app's tabbed screens as child activities inside one activity group, and holds state the
 * rest of the app reads through static fields: the running instance, the background PapayaThread,
 * device identifiers and three disk caches. onCreate loads configuration, starts analytics, offers
 * and notifications, fills the device ids, then starts the worker thread with the caches created
 * before it runs. It then shows the game tab and acts on any notification extras in the launching
 * intent. Dialogs are numbered 1 to 8; worker threads show and remove them through the OnUiThread
 * helpers, which also time how long the login dialog has been up. onDestroy undoes this setup and,
 * through doQuit, stops the thread and closes the caches.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.circles.PapayaCirclesWebActivity;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.PapayaGameWebActivity;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.invite.PapayaInviteWebActivity;
import com.jalvedex.more.PapayaMoreWebActivity;
import com.jalvedex.offer.PPYOffers;
import com.jalvedex.utils.AppUrlInfo;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebUIHelper;
import com.jalvedex.web.PapayaOtherWebActivity;
import com.jalvedex.web.PapayaWebCache;
import com.jalvedex.web.PapayaWebViewManager;
import com.tapjoy.TapjoyConnect;

import java.util.Vector;

public class EntryActivity extends ActivityGroup {
	/**
	 * Each tab index is also the index into subs, the options menu item id and the suffix of the
	 * child id "papaya" + index; IDX_OTHER has no menu item.
	 */
	public static final int IDX_HOME = 0;
	public static final int IDX_GAME = 1;
	public static final int IDX_FRIEND = 2;
	public static final int IDX_CIRCLE = 3;
	public static final int IDX_LBS = 4;
	public static final int IDX_MORE = 5;
	public static final int IDX_OTHER = 6;
	
	/**
	 * Set by the first instance to be created and cleared in that instance's onDestroy; a later
	 * instance that finds it set finishes at once.
	 */
	public static EntryActivity instance = null;
	/**
	 * Shared worker thread, created in doInit and set back to null in doQuit so a later doInit
	 * starts a new one.
	 */
	public static PapayaThread papaya = null;
	public Vector<TitleActivity> childs = new Vector<TitleActivity>();
	public static String deviceId = null;
	public static String deviceName = null;
	public static String modelName = null;
	public static String versionName = null;
	/**
	 * Notification type handled by checkReason (0, 1 or 2), or -1 when the activity was not opened
	 * from a notification.
	 */
	public static int notifytype = -1;
	/**
	 * Message text for dialog 6; showInfo sets it before that dialog is shown.
	 */
	public String info = null;

	private PPYAvatarCache _avatarCache;
	private GameCache _gameCache;
	private PapayaWebCache _webCache;
	public MediaPlayer msgPlayer = null;
	public AppUrlInfo appUrlInfo = new AppUrlInfo();
	public int currentIndex;
	/**
	 * Bound only when dialog 1 is created, so updateProgress must not be called before that.
	 */
	ProgressBar syncProgress;
	
	private PPYWebUIHelper _uiHelper = new PPYWebUIHelper();
	/**
	 * True when another instance was already running; onDestroy then skips the shared teardown.
	 */
	private boolean secondActivity;

	public GoogleAnalyticsTracker tracker;
	
	/**
	 * Child activity classes in the order of the IDX_ constants, which setCurrentTab uses to index
	 * this array.
	 */
	Class[] subs = {
			PapayaHomeWebActivity.class,
			PapayaGameWebActivity.class,
			FriendActivity.class,
			PapayaCirclesWebActivity.class,
			PapayaInviteWebActivity.class,
			PapayaMoreWebActivity.class,
			PapayaOtherWebActivity.class
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// A second launch finishes before any setup, so the running instance keeps the shared
    	// thread, caches and static fields.
    	this.secondActivity = instance != null;
    	if (this.secondActivity) {
    		this.finish();
    		return;
    	}
    	
        //Setup tapjoy sdk
        try {
        	TapjoyConnect.getTapjoyConnectInstance(this.getApplicationContext());
        } catch (Exception e) {
        	LogUtils.w(e, "Failed to initialize tapjoy sdk");
        }
        
        PPYReferralReceiver.sendReferrerReport(this.getApplicationContext());
        
    	ViewUtils.prepareHandler();
    	instance = this;
    	// Must run before the analytics and offers setup below, which read keys it loads.
    	PapayaConfig.setup(this);
    	
    	//Setup GA, once setup has read its key
        try {
        	this.tracker = GoogleAnalyticsTracker.getInstance();
        	// The last two arguments are the dispatch interval in seconds and the context; page
        	// views are queued and sent at that interval or on dispatch().
        	this.tracker.start(PapayaConfig.googleanalysis_key, 30, this);
        	
        	this.tracker.trackPageView("/EntryActivity");
        	this.tracker.dispatch();
        } catch (Exception e) {
        	LogUtils.w(e, "Failed to enable google analytics");
        }
        
    	PPYOffers.initWithConfig(this, new PPYOffers.Config() {
    		@Override public String getApiKey() { return PapayaConfig.offer_key; }
    	});
    	
        TelephonyManager tm =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Device id falls back to ANDROID_ID and then to the empty string, so deviceId and
        // deviceName are never null once onCreate has passed here.
        deviceId = tm.getDeviceId();
        if (deviceId == null) deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (deviceId == null) deviceId = "";
        
        deviceName = tm.getSubscriberId();
        if (deviceName == null) deviceName = "";
        
        modelName = android.os.Build.DEVICE;
        versionName = android.os.Build.VERSION.RELEASE;
         
        // If the service is not running it is started; if it is, its periodic check is stopped
        // while this activity is alive, and onDestroy starts the check again.
        if (PapayaConfig.enable_notification) {
        	if (NotifyingService.instance == null)
        		startService(new Intent(this, NotifyingService.class));
        	else
        		NotifyingService.instance.stopCheckService();
        }
        
        // Starts the worker thread and creates the caches; the tab below may read them.
        this.doInit();
        
        PPYWebPageManager.getInstance();
        
        // Must come before setContentView, which setCurrentTab calls just after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Opens on the game tab; checkReason may then switch to the home tab.
        setCurrentTab(IDX_GAME);
        checkReason();
        
        try {
        	// If creation fails msgPlayer stays null, which onDestroy checks before releasing it.
        	this.msgPlayer = MediaPlayer.create(EntryActivity.instance, RR.drawable("msg"));
        } catch (Exception e) {
			LogUtils.w(e, "play audio error,e:%s", e.toString());
			this.msgPlayer = null;
		}
        
        FlurryAgent.onStartSession(this, PapayaConfig.flurry_key);
    }
    
    @Override public void onLowMemory() {
    	super.onLowMemory();
    }

    /**
     * Starts or resumes the child registered under "papaya" + i and shows its window; for example
     * i = 1 gives id "papaya1" and PapayaGameWebActivity. If that child is already current only
     * currentIndex changes; i outside 0 to 6 throws on subs.
     */
    public void setCurrentTab(int i) {
    	this.currentIndex = i;
        LocalActivityManager m = getLocalActivityManager();
        String cid = m.getCurrentId(), tid = "papaya" + i;
        
        if (cid == null || !cid.equals(tid)) {
        	Window w = m.startActivity(tid, 
            		new Intent(this, subs[i]));
            View v = w.getDecorView();
            setContentView(v);
        }
    }
    
    /**
     * The menu key is left unhandled here; every other key goes to the current child and is
     * reported handled, even when there is no current child.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
    	if (keyCode == KeyEvent.KEYCODE_MENU) return false;
    	
    	LocalActivityManager m = getLocalActivityManager();
    	Activity current = m.getCurrentActivity();
    	if (current != null)
    		current.dispatchKeyEvent(e);
    	return true;
    }
    
    /**
     * The caches are created before start() because the thread polls the web cache from its first
     * loop; the second setupCaches call is a no-op once they exist and creates them if the thread
     * already existed.
     */
    public void doInit() {
    	if (papaya == null) {
    		papaya = new PapayaThread();
    		// the thread polls the web cache from its first loop: create the caches first
    		this.setupCaches();
    		papaya.start();
    	} else
    		LogUtils.w("papaya instance is not null??");
    	
    	//setup cache
    	this.setupCaches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Hides the page manager's update progress before the analytics and SDK teardown.
        PPYWebPageManager.getInstance().hideUpdateProgress();
        
        try {
            if(this.tracker != null) {
                try {
                    this.tracker.dispatch();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.tracker.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Each teardown step has its own try so a failure in one does not skip the next.
            TapjoyConnect.getTapjoyConnectInstance(this.getApplicationContext()).finalize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.msgPlayer != null)
        	this.msgPlayer.release();
        
        this.tracker = null;
        // Only the primary instance tears down shared state; a duplicate that finished in onCreate
        // must leave the thread, service check and instance alone.
        if (!this.secondActivity) {
        	try {
        		if (PapayaConfig.enable_notification && NotifyingService.instance != null)
        			NotifyingService.instance.startCheckService();
        		
        		FlurryAgent.onEndSession(this);
        		this.doQuit();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	instance = null;
        }
    }

    /**
     * Reads boolean extras keyed "0", "1" and "2", as NotifyingService.ClickService puts them (""
     * + type) when no instance is running; the first one set wins.
     */
    public void checkReason() {
    	if (this.getIntent().getBooleanExtra("0", false)) {
			notifytype = 0;
			showWindow(0);
		} else if (this.getIntent().getBooleanExtra("1", false)) {
			notifytype = 1;
			showWindow(1);
		} else if (this.getIntent().getBooleanExtra(
				"2", false)) {
			notifytype = 2; 
			showWindow(2);
		}
    }
    
    /**
     * Always switches to the home tab first, since openUrl goes to
     * PapayaHomeWebActivity.instance(); a type other than 0, 1 or 2 only switches the tab.
     */
    public void showWindow(int type) {
    	setCurrentTab(IDX_HOME);
    	if (type == 0) {
    		PapayaHomeWebActivity.instance().openUrl("papaya://slidenewpage?static_notification");
    	} else if (type == 1) {
    		PapayaHomeWebActivity.instance().openUrl("papaya://slidenewpage?static_request");
    	} else if (type == 2) {
    		PapayaHomeWebActivity.instance().openUrl("papaya://slidenewpage?static_mail");
    	}
    }
    
    /**
     * papaya must be non-null here. The quit flag is set before saving so the thread can stop, and
     * each later cleanup step has its own try so one failure does not skip the rest.
     */
    public void doQuit() {
    	papaya.needquit = true;
    	try {
    		papaya.saverms();
    		
    		try {
   				// Pauses 200 ms after saving before the thread's connection is closed; an
   				// interrupt only ends the pause early.
   				Thread.sleep(200);
   			} catch (InterruptedException e) {
   			}
   			if (papaya.con != null) {
   				papaya.con.close();
   				papaya.con = null;
   			}
    		
    	} catch (Exception e) {
    		LogUtils.e(e, "Failed to saverms");
    	}

    	try {
            this.closeCaches();
        } catch (Exception e) {
            LogUtils.e(e, "Failed to close caches");
        }

        try {
            PapayaWebViewManager.getInstance().clear();
        } catch (Exception e) {
            LogUtils.e(e, "Failed to clear PapayaWebViewManager");
        }

        try {
            PPYWebDatabaseManager.getInstance().clear();
        } catch (Exception e) {
            LogUtils.e(e, "Failed to clear PPYWebDatabaseManager");
        }

        try {
            PPYWebPageManager.getInstance().clear();
        } catch (Exception e) {
            LogUtils.e(e, "Failed to clear PPYWebPageManager");
        }

    	// Destroying the handler and clearing papaya lets a later doInit start from scratch.
    	ViewUtils.destroyHandler();
    	papaya = null;
    }

    /**
     * Shows dialog 5, clears the web and game caches on a new thread, then keeps the dialog up one
     * more second before dismissing it; the avatar cache is not cleared.
     */
    public void clearCaches() {
        this.showDialog(5);
        
        new Thread(new Runnable() {
            @Override public void run() {
                _webCache.clearCache();
                _gameCache.clearCache();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                
                dismissDialog(5);
            }
        }).start();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        // Passes the change on to the current child, which must exist at this point.
        getLocalActivityManager().getCurrentActivity().onConfigurationChanged(newConfig);
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	// Item ids are the tab indices, so onOptionsItemSelected passes them straight to
    	// setCurrentTab.
    	menu.add(
    			Menu.NONE, 
    			IDX_HOME, 
    			Menu.NONE, 
    			RR.string("base_menu_0")).setIcon(RR.drawable("menu_0"));
    	
    	// With CLIENTTYPE 0 the second item has the generic label; otherwise its label is the
    	// string resource named by PapayaConfig.appname.
    	if (PapayaConfig.CLIENTTYPE == 0)
    		menu.add(
    				Menu.NONE, 
    				IDX_GAME, 
    				Menu.NONE, 
	    			RR.string("base_menu_1")).setIcon(RR.drawable("menu_1"));
    	else
    		menu.add(
    				Menu.NONE, 
    				IDX_GAME, 
    				Menu.NONE, 
	    			RR.string(PapayaConfig.appname)).setIcon(RR.drawable("menu_1"));
    	
    	menu.add(
    			Menu.NONE,
    			IDX_FRIEND, 
    			Menu.NONE, 
    			RR.string("base_menu_2")).setIcon(RR.drawable("menu_2"));
    	
    	menu.add(
    			Menu.NONE, 
    			IDX_CIRCLE, 
    			Menu.NONE, 
    			RR.string("base_menu_3")).setIcon(RR.drawable("menu_3"));
    	
    	menu.add(
    			Menu.NONE, 
    			IDX_LBS, 
    			Menu.NONE, 
    			RR.string("base_menu_4")).setIcon(RR.drawable("menu_4"));
    	
    	menu.add(
    			Menu.NONE, 
    			IDX_MORE, 
    			Menu.NONE, 
    			RR.string("base_menu_5")).setIcon(RR.drawable("menu_5"));
    	
    	return true;
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	setCurrentTab(item.getItemId());
    	return true;
    }
    
    public PPYWebUIHelper getUIHelper() {
    	return _uiHelper;
    }
    
    public PapayaWebCache getWebCache() {
    	return _webCache;
    }
    
    public GameCache getGameCache() {
    	return _gameCache;
    }
    
    public PPYAvatarCache getAvatarCache() {
    	return _avatarCache;
    }
    
    /**
     * All three caches are created together, guarded by _webCache alone; the web and game caches
     * share the directory name "papaya_cache".
     */
    public void setupCaches() {
        //Setup web cache
        if (_webCache == null) {
            _webCache = new PapayaWebCache("papaya_cache", this);
            _webCache.initCache();

            _gameCache = new GameCache("papaya_cache", this);
            _gameCache.initCache();

            _avatarCache = new PPYAvatarCache("papaya_avatar", this);
            _avatarCache.initCache();
        }
    }
    
    /**
     * Each cache is closed and set to null so setupCaches can create it again.
     */
    public void closeCaches() {
        if (_webCache != null) {
            _webCache.close();
            _webCache = null;
        }

        if (_gameCache != null) {
            _gameCache.close();
            _gameCache = null;
        }

        if (_avatarCache != null) {
            _avatarCache.close();
            _avatarCache = null;
        }
    }

    /**
     * Dialog ids: 1 sync progress, 2 connecting or reconnecting, 3 login wait, 4 connection retry
     * prompt, 5 cache clearing, 6 info message, 7 still logging in, 8 retry or exit. Dialogs 3, 4,
     * 7 and 8 use CanvasActivity.instance as context when it exists; unknown ids give null.
     */
    @Override protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case 1:
    		 LayoutInflater factory1 = LayoutInflater.from(this);
             View textEntryView1 = factory1.inflate(RR.layout("progress"), null);
             this.syncProgress = (ProgressBar) textEntryView1.findViewById(RR.id("progress_horizontal"));
             // updateProgress values are measured against this maximum; 100 fills half the bar.
             this.syncProgress.setMax(200);
             this.syncProgress.setProgress(0);
             CustomDialog.Builder builder1 = new CustomDialog.Builder(this);
             builder1.setView(textEntryView1);
             dialog = builder1.create();
             dialog.setCancelable(false);
             break;
    	case 2:
    		CustomDialog.Builder builder2 = new CustomDialog.Builder(this);
    		
    		LayoutInflater factory2 = LayoutInflater.from(this);
            View textEntryView2 = factory2.inflate(RR.layout("customdialog"), null);
            ((TextView) textEntryView2.findViewById(RR.id("message"))).setText(papaya.funnyfact);
            ((TextView) textEntryView2.findViewById(RR.id("message"))).setTextColor(0xFF4D4D4D);
            
            // The title depends on whether the thread has logged in before.
            if (papaya.logged)
    			builder2.setTitle(RR.string("base_reconnect"));
    		else
    			builder2.setTitle(RR.string("base_connect"));
            
            builder2.setCancelable(false);
            builder2.setView(textEntryView2);
            dialog = builder2.create();
            break;
    	case 3:
    		CustomDialog.Builder builder3 = new CustomDialog.Builder(CanvasActivity.instance != null ? CanvasActivity.instance : this);
    		
    		LayoutInflater factory3 = LayoutInflater.from(this);
            View textEntryView3 = factory3.inflate(RR.layout("customdialog"), null);
            ((TextView) textEntryView3.findViewById(RR.id("message"))).setText(papaya.funnyfact);
            ((TextView) textEntryView3.findViewById(RR.id("message"))).setTextColor(0xFF4D4D4D);
            
            builder3.setTitle(RR.string("base_login"));
            builder3.setCancelable(false);
            builder3.setView(textEntryView3);
            dialog = builder3.create();
    		break;
    	case 4:
    		CustomDialog.Builder builder = new CustomDialog.Builder(CanvasActivity.instance != null ? CanvasActivity.instance : this);
			builder.setMessage(RR.string("base_tryconnect"))
    		   .setTitle(getString(RR.string("warning")))
    		   .setCancelable(false)
    		   .setNegativeButton(getString(RR.string("base_no")), new DialogInterface.OnClickListener() {
    		       // Declining ends the canvas activity, if any, and this activity, which runs the
    		       // full teardown in onDestroy.
    		       public void onClick(DialogInterface dialog, int id) {
    		    	   if (CanvasActivity.instance != null) CanvasActivity.instance.finish();
                       EntryActivity.this.finish();
    		       }
    		   })
    		   .setPositiveButton(getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
    		       public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		                // Connects on a new thread so the UI thread is not blocked. On success it
		                // re-logs in or logs in, depending on papaya.logged, and unpauses the
		                // thread; on failure it shows this dialog again.
		                new Thread() {
		                	public void run() {
		    					if (papaya.connect())
		    					{
		    						if (papaya.logged)
		    							papaya.trylogin();
		    						else
		    							papaya.login();
		    						papaya.paused = false;
		    					}
		    					else
		    						showDialogOnUiThread(4);
		                	}
		                }.start();
    		       }
    		   });
    		dialog = builder.create();
    		break;
    	case 5:
    		CustomDialog.Builder builder5 = new CustomDialog.Builder(this);
    		
    		LayoutInflater factory5 = LayoutInflater.from(this);
            View textEntryView5 = factory5.inflate(RR.layout("customdialog"), null);
            ((TextView) textEntryView5.findViewById(RR.id("message"))).setText(getString(RR.string("base_entry_wait")));
            ((TextView) textEntryView5.findViewById(RR.id("message"))).setTextColor(0xFF4D4D4D);
            
            builder5.setTitle(RR.string("base_entry_clear"));
            builder5.setCancelable(false);
            builder5.setView(textEntryView5);
            dialog = builder5.create();
    		
    		break;
    	case 6:
    		CustomDialog.Builder builder6 = new CustomDialog.Builder(this);
    		builder6.setMessage(this.info)
    		   .setTitle(getString(RR.string("warning")))
    		   .setPositiveButton(RR.string("base_ok"), new DialogInterface.OnClickListener() {
    		       public void onClick(DialogInterface dialog, int id) {
    		    	   removeDialog(6);
    		       }
    		   });
    		
    		dialog = builder6.create();
    		break;
    	case 7:
    		CustomDialog.Builder builder7 = new CustomDialog.Builder(CanvasActivity.instance != null ? CanvasActivity.instance : this);
    		builder7.setMessage(RR.string("base_tryconnect"))
    		   .setTitle(RR.string("base_stilllogin"))
    		   .setMessage(papaya.funnyfact)
    		   .setOnCancelListener(new DialogInterface.OnCancelListener() {
    		       // Cancelling the still-logging-in dialog moves on to dialog 8.
    		       public void onCancel(DialogInterface dialog) {
    		    	   showDialogOnUiThread(8);
    		       }
    		   })
    		   .setCancelable(true);
    		
    		dialog = builder7.create();
    		break;
    	case 8:
    		CustomDialog.Builder builder8 = new CustomDialog.Builder(CanvasActivity.instance != null ? CanvasActivity.instance : this);
    		builder8.setTitle(RR.string("base_stillloginretry"))
    		   .setMessage(papaya.funnyfact)
    		   .setPositiveButton(getString(RR.string("base_login_retry")), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog,int which) {
		    			// Same connect and login sequence as dialog 4's positive button; a failed
		    			// connect shows dialog 4.
		    			new Thread() {
		               	public void run() {
		   					if (papaya.connect())
		   					{
		   						if (papaya.logged)
		   							papaya.trylogin();
		   						else
		   							papaya.login();
		   						papaya.paused = false;
		   					}
		   					else
		   						showDialogOnUiThread(4);
		               	}
		               }.start();
		    		}
    		 })
    		 .setNegativeButton(getString(RR.string("base_login_exit")), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog,int which) {
	 	    		   if (CanvasActivity.instance != null) CanvasActivity.instance.finish();
	                   EntryActivity.this.finish();
	    		   	}
	    		   })
    		   .setCancelable(false);
    		
    		dialog = builder8.create();
    		break;
		default:
			dialog = null;
			break;
    	}
    	return dialog;
    }
    
    /**
     * Time when dialog 3 was last shown, or 0 once it has been removed.
     */
    public long blocking_time = 0;
    
    /**
     * Replaces dialog 3 with dialog 7 once it has been up over 15 seconds; shown at 1000 ms and
     * checked at 17000 ms gives 16000 > 15000. Removing dialog 3 resets blocking_time to 0, so
     * later calls do nothing until dialog 3 is shown again.
     */
    public void checkLogin() {
    	if (blocking_time > 0 && System.currentTimeMillis()-blocking_time > 15000) {
    		removeDialogOnUiThread(3);
    		showDialogOnUiThread(7);
    	}
    }
    
    /**
     * Callable from worker threads: showDialog is posted to the UI thread, while the timing and
     * removal of dialog 3 happen at once on the calling thread.
     */
    public void showDialogOnUiThread(final int dlg) {
    	if (dlg == 3)
    		blocking_time = System.currentTimeMillis();
    	
    	// Showing the retry prompt removes the login wait dialog, which also removes 7 and 8.
    	if (dlg == 4) removeDialogOnUiThread(3);
    	
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(dlg);
			}
		});
	}
    
    /**
     * Removing dialog 3 also removes 7 and 8, its follow-ups for the same login wait, and stops
     * the 15-second timer.
     */
    public void removeDialogOnUiThread(final int dlg) {
    	if (dlg == 3)
    		blocking_time = 0;
    	
		runOnUiThread(new Runnable() {
			public void run() {
				removeDialog(dlg);
				if (dlg == 3)
				{
					removeDialog(7);
					removeDialog(8);
				}
			}
		});
	}
   
    /**
     * info is stored before the show is posted so dialog 6 can read it when it is created.
     */
    public void showInfo(String s) {
    	this.info = s;
    	showDialogOnUiThread(6);
    }
    
    public void updateProgress(int progress) {
    	syncProgress.setProgress(progress);
    }
}
