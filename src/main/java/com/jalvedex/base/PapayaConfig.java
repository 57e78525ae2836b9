/*
 * Holds the app-wide constants and the static settings that the rest of the code reads. The web
 * address constants are built from one another by string concatenation, and a static block turns
 * DEFAULT_WEB_HOST into a URL when the class loads. setup(Context) must run once at startup. It
 * stores the package name, copies the manifest meta-data values into the mutable static fields,
 * and then calls RR.setup, which builds its class names from packageName.
 */
package com.jalvedex.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.WebConstants;

import java.net.URL;

public class PapayaConfig {
    public static final String  TAG = "papaya";

    public static final String SUB_VERSION = "android_139";
    public static final String lang = "en";
    public static final int    VERSION     = 142;
    public static final String PPY_PREFERENCE = "ppy_preferences";
    public static final boolean DEV_BUILD = false;
    public static final boolean DEBUG = false;

    public static final String DEFAULT_HOST = "gameportal.example";
    public static final String DEFAULT_WEB_PREFIX = "http://" + DEFAULT_HOST + "/";
    public static final String DEFAULT_WEB_SUFFIX = LangUtils.format("__m=%s&__v=%d", SUB_VERSION, VERSION);
    public static final boolean ENABLE_LOCAL_PAGE_DB = true;
    public static final String DEFAULT_WEB_HOST   = DEFAULT_WEB_PREFIX + "a/";

    public static final String DEFAULT_WEB_GAME_RES   = DEFAULT_WEB_HOST + "getgameresource?path=";

    public static final String ASSETS_GAME = "game-resources";
    public static final String ASSETS_WEB = "web-resources";
    
    public static String packageName;
    public static String idstr;
    public static String offer_key;
    public static String initgameurl;
    public static int   CLIENTTYPE;

    public static String flurry_key = "";
    public static String googleanalysis_key = "";

    public static String appname = "";
    
    public static boolean enable_notification = false;
    
    /** distribution source */
    public static String  source = "market";
    
    /**
     * Stays null if the URL constructor throws, because the catch below only logs.
     */
    public static URL DEFAULT_WEB_URI;
    static {
        try {
            DEFAULT_WEB_URI = new URL(DEFAULT_WEB_HOST);
        } catch (Exception e) {
            LogUtils.e("invalid url string for default_web_url: %s", DEFAULT_WEB_HOST);
        }
    }
    
    /**
     * Only NameNotFoundException is caught, so any field not yet assigned when a lookup fails
     * keeps its earlier value.
     */
    public static void setup(Context c) {
        packageName = c.getPackageName();
        try {
            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            idstr = b.getString("idstr");
            offer_key = b.getString("offer_key");
            WebConstants.CONTENT_WEB_CACHE_PREFIX = "content://" + b.getString("webcache") + "/cache/";
            initgameurl = b.getString("initurl");
            CLIENTTYPE  = b.getInt("clientType");
            // These two keys are prefixed with the package name, so a package "com.foo" reads
            // "com.foo.flurry_key".
            flurry_key  = b.getString(packageName + ".flurry_key");
            googleanalysis_key = b.getString(packageName + ".googleanalysis");
            appname = b.getString("appname");

            // An absent key reads as 0, so notifications are on only for a positive value.
            PapayaConfig.enable_notification = b.getInt("enable_notification", 0) > 0;
            // Keeps the current value ("market" unless changed) when the key is absent.
            PapayaConfig.source = b.getString("source", source);
            
            LogUtils.i("Distribution source:" + source);
	    } catch (PackageManager.NameNotFoundException e) {
	        LogUtils.e(e, "Failed to getApplicationInfo");
	    }
        // Runs even when the lookup failed, since packageName was already set before the try.
        RR.setup();
    }
    
    private PapayaConfig() {
        
    }
}
