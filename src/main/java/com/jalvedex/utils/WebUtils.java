package com.jalvedex.utils;

import com.jalvedex.base.PapayaConfig;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * URL and JSON helpers for the web pages. The JSON getters return null (or the default) when the
 * object, the key or the value is missing.
 */
public class WebUtils {

	/** s resolved against the default web host, e.g. "static_home" or an absolute URL. */
	public static URL createURL(String s) {
		return createURL(s, PapayaConfig.DEFAULT_WEB_URI);
	}

	/** s resolved against base (null: s must be absolute); null when s is null or invalid. */
	public static URL createURL(String s, URL base) {
		if (s == null) {
			return null;
		}
		try {
			return base == null ? new URL(s) : new URL(base, s);
		} catch (Exception e) {
			LogUtils.w("invalid url %s, base %s", s, base);
			return null;
		}
	}

	/**
	 * Adds the client's query suffix (PapayaConfig.DEFAULT_WEB_SUFFIX) to a URL of the web host
	 * that lacks it; other URLs, and null, come back unchanged.
	 */
	public static URL rewriteURI(URL url) {
		if (url == null || !PapayaConfig.DEFAULT_HOST.equals(url.getHost())) {
			return url;
		}
		String query = url.getQuery();
		if (query != null && query.contains(PapayaConfig.DEFAULT_WEB_SUFFIX)) {
			return url;
		}
		String s = url.toString();
		String ref = "";
		int n = s.indexOf('#');
		if (n != -1) {
			ref = s.substring(n);
			s = s.substring(0, n);
		}
		s = s + (query == null ? "?" : (s.endsWith("?") || s.endsWith("&") ? "" : "&")) + PapayaConfig.DEFAULT_WEB_SUFFIX + ref;
		URL ret = createURL(s, null);
		return ret == null ? url : ret;
	}

	public static JSONObject parseJsonObject(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			LogUtils.w("invalid json object %s", s);
			return null;
		}
	}

	/** The elements of a JSON array text, JSON null as null; null when s is not an array. */
	public static Object[] parseJsonAsArray(String s) {
		if (s == null) {
			return null;
		}
		try {
			JSONArray a = new JSONArray(s);
			Object[] ret = new Object[a.length()];
			for (int i = 0; i < ret.length; i++) {
				Object o = a.get(i);
				ret[i] = o == JSONObject.NULL ? null : o;
			}
			return ret;
		} catch (Exception e) {
			LogUtils.w("invalid json array %s", s);
			return null;
		}
	}

	/** value as JSON text for a script: null, a quoted string, a number, a boolean, ... */
	public static String object2JSONString(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
			return value.toString();
		}
		return JSONObject.quote(value.toString());
	}

	public static String getJsonString(JSONObject json, String name) {
		return getJsonString(json, name, null);
	}

	public static String getJsonString(JSONObject json, String name, String def) {
		return json == null || json.isNull(name) ? def : json.optString(name);
	}

	public static String getJsonString(JSONArray json, int i) {
		return json == null || json.isNull(i) ? null : json.optString(i);
	}

	public static JSONObject getJsonObject(JSONObject json, String name) {
		return json == null ? null : json.optJSONObject(name);
	}

	public static JSONObject getJsonObject(JSONArray json, int i) {
		return json == null ? null : json.optJSONObject(i);
	}

	public static JSONArray getJsonArray(JSONObject json, String name) {
		return json == null ? null : json.optJSONArray(name);
	}

	public static Object getJsonValue(JSONObject json, String name) {
		return json == null || json.isNull(name) ? null : json.opt(name);
	}

	public static int getJsonInt(JSONObject json, String name, int def) {
		return json == null ? def : json.optInt(name, def);
	}

	/** Like the script function encodeURIComponent. */
	public static String encodeUriComponent(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
					.replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (Exception e) {
			return s;
		}
	}

	/** s made safe inside a quoted script string; "" for null. */
	public static String escapeJS(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			case '<': sb.append("\\x3c"); break;
			case '%': sb.append("\\x25"); break; // javascript: URLs are percent-decoded
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
