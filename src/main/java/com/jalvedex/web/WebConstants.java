/*
 * Holds integer codes and string prefixes shared by the web layer. These cover request and
 * connection kinds, connection limits and timeouts, and cache and bundle URL prefixes. They also
 * include grouped codes for page animations, dialogs, uploads, activity requests and alert icons.
 * The private constructor prevents instances, and the nested interfaces only namespace their
 * constants.
 */
package com.jalvedex.web;

public class WebConstants {
	private WebConstants() {
	}

	/**
	 * Kinds of request, numbered from 0: file, stylesheet and form.
	 */
	public static final int REQUEST_FILE = 0;
	public static final int REQUEST_CSS = 1;
	public static final int REQUEST_FORM = 2;

	public static final int CONNECTION_HTTP = 0;
	public static final int CONNECTION_TCP = 1;

	/**
	 * Each connection kind has its own cap on concurrent connections or requests, plus its own
	 * timeout.
	 */
	public static final int K_HTTP_CONNECTION_MAX = 2;
	public static final int K_HTTP_CONNECTION_TIMEOUT = 15000;
	public static final int K_TCP_REQUEST_MAX = 2;
	public static final int K_TCP_CONNECTION_TIMEOUT = 60000;

	public static final String PROTOCOL_CACHE_PREFIX = "\"papaya_cache"; //$NON-NLS-1$ 
	public static final String PROTOCOL_CACHE_CSS = "papaya_cache_css"; //$NON-NLS-1$ 
	public static final String PROTOCOL_CACHE_FILE = "papaya_cache_file"; //$NON-NLS-1$
	public static final String PROTOCOL_CACHE_BUNDLE = "papaya_cache_bundle"; //$NON-NLS-1$ 

	public static String CONTENT_WEB_CACHE_PREFIX = "content://com.jalvedex.package.webcache/cache/"; //$NON-NLS-1$
	/**
	 * Points into the app's bundled asset folder.
	 */
	public static final String CONTENT_WEB_BUNDLE_PREFIX = "file:///android_asset/"; //$NON-NLS-1$ 

	public interface PageAnimation {
		public static final int Page_Normal = 0;
		public static final int Page_SlideIn_Right = 1;
		public static final int Page_SlideIn_Left = 2;
		public static final int Page_SlideIn_Bottom = 3;
		public static final int Page_SlideIn_Top = 4;
		public static final int Page_Slide_New = 5;
		public static final int Page_Back = 6;
		public static final int Page_Refresh = 7;
	}

	public interface Dialog {
		public static final int Dialog_Loading = 0;
		public static final int Dialog_Alert = 1;
	}

	public interface Upload {
		public static final int PHOTO = 1193046;
		public static final int CHANGEHP = 74565;
	}

	public interface IntentRequest {
		/**
		 * Distinct codes from 1 to 10, so no two requests compare equal.
		 */
		public static final int CHANGEHP_CAMERA = 1;
		public static final int CHANGEHP_PICS = 2;
		public static final int UPLOAD_CAMERA = 3;
		public static final int UPLOAD_PICS = 4;
		public static final int ADDRESSBOOK = 5;
		public static final int COUNTRIESCODE = 6;
		public static final int SUBMITSCORE_COUNTRYCODE = 7;
		public static final int PAYPAL_FINISH = 8;
		public static final int ZONG_FINISH = 9;

		public static final int EXTERNAL_URL = 10;
	}

	public interface AlertIcon {
		/**
		 * None is -1, outside the 0 to 2 range of the real icons.
		 */
		public static final int None = -1;
		public static final int Check = 0;
		public static final int Warn = 1;
		public static final int Help = 2;
	}
}
