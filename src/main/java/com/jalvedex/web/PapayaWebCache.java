/*
 * Caches web resources for an Android app and resolves references to them, using two sources:
 * files named by an md5 of the host-stripped URL in a cache directory, and bundled assets listed
 * in web-resources.lst. Callers queue PPYUrlRequest objects with the append and insert methods.
 * poll() moves queued requests either into HTTP connections run on a fixed thread pool or into
 * requests sent over the app's TCP link, and answers directly from the cache file when one already
 * exists. Results come back through connectionFinished and connectionFailed, and TCP replies also
 * arrive through handleServerResponse with command 400; each of these removes the connection from
 * its list and notifies the request. The queue and both connection lists are shared across threads
 * and guarded by this object's monitor, and doInitCache must run before poll so that the pool and
 * the asset set exist.
 */
package com.jalvedex.web;

import android.content.Context;
import android.net.Uri;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PPYConnectionDelegate;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaStorageCache;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.db.PPYDatabase;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.WebUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class PapayaWebCache extends PapayaStorageCache 
implements PapayaUrlConnection.Delegate, PapayaThread.CmdHandler,
PPYConnectionDelegate {	
	
	/**
	 * Normalized asset paths read from web-resources.lst; bundle lookups check only this set and
	 * never open the asset itself.
	 */
	private HashSet<String> _assets;
	/**
	 * Null until setup() runs and again after doClose; poll submits HTTP work here.
	 */
	private ThreadPoolExecutor _httpService;
	/**
	 * Pending requests; poll scans from the head, so requests placed with insert are picked before
	 * older ones of the same connection type.
	 */
	private LinkedList<PPYUrlRequest> _requestQueue;
	/**
	 * HTTP connections in flight; poll keeps the count below K_HTTP_CONNECTION_MAX.
	 */
	private ArrayList<PapayaUrlBasicHttpConnection> _httpConnections;
	/**
	 * TCP requests sent and waiting for a command-400 reply; capped at K_TCP_REQUEST_MAX and
	 * failed with 408 after K_TCP_CONNECTION_TIMEOUT.
	 */
	private ArrayList<PapayaUrlTcpConnection> _tcpConnections;
	
	public PapayaWebCache(String dir, Context context) {
		super(dir, context);
		this._assets = new HashSet<String>(2000);
		this._requestQueue=new LinkedList<PPYUrlRequest>();
		this._httpConnections=new ArrayList<PapayaUrlBasicHttpConnection>(4);
		this._tcpConnections=new ArrayList<PapayaUrlTcpConnection>(4);
	}
	
	/**
	 * Because this returns true, poll's first pass takes only CONNECTION_HTTP requests, and every
	 * other request type waits for the TCP pass.
	 */
	public static boolean encapsulateHttpInTcp() {
		return true;
	}
	
	/**
	 * The order matters: assets load first, then the pool is created, then registration for
	 * command 400 routes TCP replies to handleServerResponse.
	 */
	protected boolean doInitCache() {
		collectAssets();		
		setup();
		EntryActivity.papaya.registerCmds(this, 400);
		return true;
	}
	
	/**
	 * A URL under the default web prefix and its prefix-less form give the same result, so both
	 * hash to one cache file.
	 */
	private static String stripHost(String url) {
		if (url.startsWith(PapayaConfig.DEFAULT_WEB_PREFIX)) {
			return url.substring(PapayaConfig.DEFAULT_WEB_PREFIX.length());
		}
		return url;
	}
	
	/**
	 * Uses the same strip-then-md5 rule as cachedFile, so entries stored through saveBytesWithKey
	 * are found by cachedFile.
	 */
	@Override
	protected String keyToStoreName(String key) {
		key=stripHost(key);
		return IOUtils.md5(key);
	}
	
	/**
	 * Delegates are cleared on both the connection and its request so late callbacks from pool
	 * threads reach no one. Each call has its own try so one failure does not skip the other. TCP
	 * connections and the queue are left as they are.
	 */
	protected void doClose() {
		for (int ix=0; ix<_httpConnections.size(); ix++) {
			PapayaUrlBasicHttpConnection con = _httpConnections.get(ix);
			try {
				con.setDelegate(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				con.getRequest().setDelegate(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_httpConnections.clear();
		try {
			if (_httpService != null) _httpService.shutdownNow();
			_httpService = null;
		} catch (Exception e) {
			LogUtils.w(e, "failed to shutdown the httpservice");
		}
	}

	private void setup() {
		this._httpService=(ThreadPoolExecutor)Executors.newFixedThreadPool(WebConstants.K_HTTP_CONNECTION_MAX);
	}

	/**
	 * Appends at the tail, behind every pending request.
	 */
	synchronized public void appendRequest(PPYUrlRequest request) {
		try {
			this._requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Null entries are skipped and the list order is kept at the tail; a failure partway leaves
	 * the earlier entries queued.
	 */
	synchronized public void appendRequests(List<PPYUrlRequest> requests) {
		try {			
			for (int ix=0; ix<requests.size(); ix++) {
				PPYUrlRequest r=requests.get(ix);
				if (r != null) {
					this._requestQueue.addLast(r);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Places the request at the head so the next poll considers it first.
	 */
	synchronized public void insertRequest(PPYUrlRequest request) {
		try {
			this._requestQueue.add(0, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Walking backwards with addFirst keeps the list's order at the head: inserting [a, b] into
	 * queue [x] gives [a, b, x].
	 */
	synchronized public void insertRequests(List<PPYUrlRequest> requests) {
		try {			
			for (int ix=requests.size()-1; ix>=0; --ix) {
				PPYUrlRequest r=requests.get(ix);
				if (r != null) {
					this._requestQueue.addFirst(r);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Checks in-flight HTTP connections, then in-flight TCP connections, then the queue, and
	 * compares with URL.equals; an exception while scanning yields false.
	 */
	synchronized public boolean existInQueue(URL url) {
		try {
			for (int ixCon=0; ixCon < _httpConnections.size(); ixCon++) {
				PapayaUrlConnection conn = _httpConnections.get(ixCon);
				if (conn.getRequest().getUrl().equals(url)) {
					return true;
				}
			}
			
			for (int ixCon=0; ixCon < _tcpConnections.size(); ixCon++) {
				PapayaUrlConnection conn = _tcpConnections.get(ixCon);
				if (conn.getRequest().getUrl().equals(url)) {
					return true;
				}
			}

			for (int ixReq=0; ixReq < _requestQueue.size(); ixReq++) {
				if (url.equals(_requestQueue.get(ixReq).getUrl())) {
					return true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * The queue match uses equals, while the connection lists match the request by identity.
	 * Removing a connection only drops it from its list; the connection itself keeps running.
	 */
	public boolean removeRequest(PPYUrlRequest req) {
		if (req == null) return false;
		synchronized (this) {
			try {
				if (_requestQueue.contains(req)) {
					this._requestQueue.remove(req);
					return true;
				}
				
				for (int ix=0; ix<_httpConnections.size(); ix++) {
					if (_httpConnections.get(ix).getRequest() == req) {
						_httpConnections.remove(ix);
						return true;
					}
				}
				
				for (int ix=0; ix<_tcpConnections.size(); ix++) {
					if (_tcpConnections.get(ix).getRequest() == req) {
						_tcpConnections.remove(ix);
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * Rewrites each cache reference in the HTML. A reference starts at a PROTOCOL_CACHE_PREFIX
	 * match and ends at the next double quote, and its text begins one character after the match.
	 * A file-scheme reference becomes a cache URI, else a bundle URI, else a queued download; a
	 * bundle-scheme reference tries the bundle first. Any downloads go to the head of the queue
	 * after the scan.
	 */
	public String createLocalRefHtml(String orgHtml, URL baseURI, boolean replaceIfNotFound, boolean requiresSid) {
		// Returns an empty string when no EntryActivity instance exists, before looking at the
		// HTML.
		if (EntryActivity.instance == null) return "";
		if (orgHtml == null || orgHtml.length() == 0) {
			LogUtils.w("empty html content");
			return "";
		}
		
		// Collects the downloads so they are inserted together, in page order, once the scan ends.
		ArrayList<PPYUrlRequest> pending = new ArrayList<PPYUrlRequest>(8);
		
		StringBuilder sb = new StringBuilder(orgHtml.length());
		int papayaCacheRef = orgHtml.indexOf(WebConstants.PROTOCOL_CACHE_PREFIX);
		int start = 0;
		while(papayaCacheRef != -1) {
			// Copies the text between the previous reference and this match; start then marks
			// where the unconsumed text begins.
			sb.append(orgHtml, start, papayaCacheRef);
			start = papayaCacheRef;
			
			// Without a closing quote, start stays at the match, so the text is copied verbatim
			// later.
			int papayaCacheEnd = orgHtml.indexOf('"', papayaCacheRef+1);
			if(papayaCacheEnd != -1) {
				start = papayaCacheEnd+1;
				String papayaUrlStr = orgHtml.substring(papayaCacheRef+1, papayaCacheEnd);
				// Text without "://" is copied unchanged, quote included, by the else branch
				// below.
				int rightDiv = papayaUrlStr.indexOf("://");
				if (rightDiv != -1) {
					String scheme = papayaUrlStr.substring(0, rightDiv);
					String targetStr = papayaUrlStr.substring(rightDiv + 3);
					try {
						URL target = WebUtils.createURL(targetStr, baseURI);
						String absTarget = target.toString();							
						if (WebConstants.PROTOCOL_CACHE_FILE.equals(scheme)) {
							String contentUri = cacheOrBundleContentUri(absTarget, targetStr);
							if (contentUri != null) {
								sb.append('"').append(contentUri).append('"');
							} else {
								// not available locally: queue a download into the cache
								PPYUrlRequest request = new PPYUrlRequest(target, true);
								request.setRequireSid(requiresSid);
								if (targetStr.endsWith(".js")) {
									request.setConnectionType(WebConstants.CONNECTION_TCP);
								}
								pending.add(request);
								// The save file gets the same md5 store name, so a later
								// cacheOrBundleContentUri call finds the download.
								request.setSaveFile(new File(getCacheDir(), keyToStoreName(absTarget)));
								// With replaceIfNotFound the page points at the absolute remote
								// URL until the download finishes; otherwise the original relative
								// text is kept.
								sb.append('"').append(replaceIfNotFound ? absTarget : targetStr).append('"');
							}
						} else if (WebConstants.PROTOCOL_CACHE_BUNDLE.equals(scheme)) {
							String contentUri = bundleOrCacheContentUri(absTarget, targetStr);
							if (contentUri != null) {
								sb.append('"').append(contentUri).append('"');
							} else {
								sb.append('"').append(replaceIfNotFound ? absTarget : targetStr).append('"');
							}
						} else if (WebConstants.PROTOCOL_CACHE_CSS.equals(scheme)) {								
							LogUtils.e("papaya_cache_css is not supported");
							sb.append('"').append(replaceIfNotFound ? absTarget : targetStr).append('"');
						} else {
							// For an unknown scheme nothing is appended and start has moved past
							// the quote, so the reference is dropped from the output.
							LogUtils.e("unknown papaya_cache scheme: "+scheme);
						}
					} catch (Exception exp) {
						LogUtils.e(exp, "Failed to parse html");
						// On a parse error the loop stops, and everything from the match onward is
						// appended verbatim.
						start = papayaCacheRef;
						break;
					}
				} else {
					sb.append(orgHtml, papayaCacheRef, start);
				}
			}
			// The search resumes one character after the match start, which also finds references
			// inside skipped text.
			papayaCacheRef=orgHtml.indexOf(WebConstants.PROTOCOL_CACHE_PREFIX, papayaCacheRef+1);
		}
		// Appends the text after the last consumed reference, or everything from a failed match
		// onward.
		if (start < orgHtml.length()) sb.append(orgHtml, start, orgHtml.length());
		if (!pending.isEmpty()) insertRequests(pending);
		return sb.toString();
	}
	
	/**
	 * When shouldExists is false, the path is returned even if no file exists, for callers that
	 * are about to write; an exception yields null.
	 */
	synchronized public File cachedFile(String uriStr, boolean shouldExists) {
		try {
			uriStr = stripHost(uriStr);		
			String fileName = IOUtils.md5(uriStr);
			File target = new File(_cacheDir, fileName);
			if (shouldExists && !target.exists()) return null;
			return target;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Only the md5 file name follows the prefix, and null means no cached file exists.
	 */
	synchronized public String cacheContentUri(String uri) {
		try {
			File targetFile = cachedFile(uri, true);
			if (targetFile != null) {
				return WebConstants.CONTENT_WEB_CACHE_PREFIX + targetFile.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	synchronized public PPYFileDescriptor cachedFD(String uriStr) {
		try {
			File f = cachedFile(uriStr, true);
			return f != null ? new PPYFileDescriptor(f) : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Dot segments are dropped rather than resolved: "a/../b/c.png" becomes
	 * "web-resources/a/b/c.png". A leading slash gives an empty first segment, so "/x" becomes
	 * "web-resources//x".
	 */
	public static String normalizeBundleUri(String uriStr) {
		if (!uriStr.contains("/")) {
			return "web-resources/"+uriStr;
		}
		
		String[] segs = uriStr.split("/");
		StringBuilder sb = new StringBuilder(uriStr.length());
		sb.append("web-resources").append('/');		
		int segsLen = segs.length;
		for (int ix=0; ix < segsLen; ix++) {
			String cur = segs[ix];
			if (cur.equals("..") || cur.equals(".")) {
				continue;
			} 			
			sb.append(cur);
			if (ix < segsLen - 1) sb.append('/');
		}
		return sb.toString();
	}
	
	/**
	 * shouldExists only controls the warning; a missing asset returns null either way.
	 */
	public String bundleContentUri(String uriStr, boolean shouldExists) {
		String filename = bundleFilename(uriStr, shouldExists);
		if (filename != null) {
			return WebConstants.CONTENT_WEB_BUNDLE_PREFIX + filename;		
		} else {
			return null;
		}
	}
	
	/**
	 * Membership in _assets decides the result, so an asset left out of web-resources.lst counts
	 * as missing.
	 */
	public String bundleFilename(String uriStr, boolean shouldExists) {
		String normalized = normalizeBundleUri(uriStr);
		if (!_assets.contains(normalized)) {
			if (shouldExists) {
				LogUtils.w("not found in bundle %s", uriStr);
			}
			return null;
		}
		return normalized;
	}
	
	public String bundleContentUri(String uriStr) {		
		return bundleContentUri(uriStr, true);
	}
	
	/**
	 * The descriptor is built from the normalized asset path, not from a file in the cache
	 * directory.
	 */
	public PPYFileDescriptor bundleFD(String uriStr) {		
		String filename = bundleFilename(uriStr, false);
		return filename != null ? new PPYFileDescriptor(filename) : null;
	}
	
	/**
	 * target is the absolute URL used as the cache key, and targetStr is the relative path used
	 * for the bundle; here the bundle is tried first.
	 */
	public String bundleOrCacheContentUri(String target, String targetStr) {
		String uri = bundleContentUri(targetStr, false);
		if (uri == null)
			uri = cacheContentUri(target);
		return uri;
	}
	
	/**
	 * Same inputs as bundleOrCacheContentUri, but the cache is tried first, so a downloaded copy
	 * overrides the bundled asset.
	 */
	public String cacheOrBundleContentUri(String target, String targetStr) {
		String uri = cacheContentUri(target);
		if (uri == null)
			uri = bundleContentUri(targetStr, false);
		return uri;
	}
	
	/**
	 * Returns the part after "://", or the whole string when it has no scheme.
	 */
	public String relativeUriFromPapayaUri(String uri) {
		int idx = uri.indexOf("://");
		if (idx == -1) {
			return uri;
		}
		return uri.substring(idx + 3);
	}
	
	/**
	 * Returns the cache file name if that file exists, else the bundle path, else null.
	 */
	public String cacheOrBundleFilename(String target, String targetStr) {
		File cacheFile = cachedFile(target, false);
		String filename = cacheFile.exists() ? cacheFile.getName() : bundleFilename(targetStr, false);
		return filename;
	}
	
	public PPYFileDescriptor cacheOrBundleFD(String target, String targetStr) {
		PPYFileDescriptor fd = cachedFD(target);
		if (fd == null) 
			fd = bundleFD(targetStr);
		return fd;
	}
	
	/**
	 * Returns a local content URI when the resource is on the device. Otherwise it returns null
	 * and, if a request is given, points the request at the resolved remote URL. Only the file
	 * scheme marks that request cacheable, so its download is saved for later.
	 */
	public String contentUriFromPapayaUri(String uriStr, URL baseURI, 
			PPYUrlRequest request) {
		int rightDiv = uriStr.indexOf("://");
		if (rightDiv == -1) {
			URL url = WebUtils.createURL(uriStr, baseURI);
			if (url != null) {
				if (request != null) {
					request.setUrl(url);
					request.setCacheable(false);
				}
			} else {
				LogUtils.w("malformed url %s, base %s", uriStr, baseURI);
			}
			return null;
		}
		String scheme = uriStr.substring(0, rightDiv);
		String target = uriStr.substring(rightDiv + 3);
		
		if (WebConstants.PROTOCOL_CACHE_BUNDLE.equals(scheme)) {
			String contentUri = bundleContentUri(target, true);
			if (contentUri == null) {
				URL url = WebUtils.createURL(target, baseURI);
				if (url != null) {
					if (request != null) {
						request.setUrl(url);
						request.setCacheable(false);
					}
				} else {
					LogUtils.w("malformed url %s, base %s", target, baseURI);
				}
			}
			return contentUri;
		} else if (WebConstants.PROTOCOL_CACHE_FILE.equals(scheme)) {
			URL url = WebUtils.createURL(target, baseURI);
			if (url != null) {
				String absTarget = url.toString();				
				String saveName = cacheOrBundleContentUri(absTarget, target);

				if (saveName == null && request != null) {
					request.setUrl(url);
					request.setCacheable(true);
				}
				return saveName;
			} else {
				LogUtils.w("malformed url %s, base %s", target, baseURI);
			}
		} else {
			LogUtils.w("unsupported scheme %s, %s", scheme, uriStr);
		}
		return null;
	}
	
	/**
	 * Mirrors contentUriFromPapayaUri but returns descriptors, and it also accepts http URLs and
	 * content URIs that point back into the cache or the bundle.
	 */
	public PPYFileDescriptor fdFromPapayaUri(String uriStr, URL baseURI, 
			PPYUrlRequest request) {
		int rightDiv = uriStr.indexOf("://");
		if (rightDiv == -1) {
			URL url = WebUtils.createURL(uriStr, baseURI);
			if (url != null) {
				if (request != null) {
					request.setUrl(url);
					request.setCacheable(false);
				}
			} else {
				LogUtils.w("malformed url %s, base %s", uriStr, baseURI);
			}
			return null;
		}
		String scheme = uriStr.substring(0, rightDiv);
		String target = uriStr.substring(rightDiv + 3);
		
		if (WebConstants.PROTOCOL_CACHE_BUNDLE.equals(scheme)) {
			PPYFileDescriptor fd = bundleFD(target);
			if (fd == null) {
				URL url = WebUtils.createURL(target, baseURI);
				if (url != null) {
					if (request != null) {
						request.setUrl(url);
						request.setCacheable(false);
					}
				} else {
					LogUtils.w("malformed url %s, base %s", target, baseURI);
				}
			}
			return fd;
		} else if (WebConstants.PROTOCOL_CACHE_FILE.equals(scheme)) {
			URL url = WebUtils.createURL(target, baseURI);
			if (url != null) {
				String absTarget = url.toString();				
				PPYFileDescriptor fd = cacheOrBundleFD(absTarget, target);
				if (fd == null && request != null) {					
					request.setUrl(url);					
					request.setCacheable(true);
				}
				return fd;
			} else {
				LogUtils.w("malformed url %s, base %s", target, baseURI);
			}
		} else if ("http".equals(scheme)) {			
			if (request != null) {
				request.setUrl(WebUtils.createURL(uriStr, baseURI));
			}
		} else if ("content".equals(scheme)) {
			// Assumes the URI begins with CONTENT_WEB_CACHE_PREFIX and treats the rest as a file
			// name inside the cache directory.
			String saveName = uriStr.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length());
			File targetFile = new File(_cacheDir, saveName);
			// Canonical paths reject names such as "../x" that resolve outside the cache
			// directory.
			if (!isInsideCacheDir(targetFile)) {
				LogUtils.w("cache file outside cache dir %s", saveName);
			} else if (!targetFile.exists()) {
				LogUtils.w("cache file doesn't exist %s", targetFile);
			} else {				
				return new PPYFileDescriptor(targetFile);
			}
		} else if (uriStr.startsWith(WebConstants.CONTENT_WEB_BUNDLE_PREFIX)) {
			String assetName = uriStr.substring(WebConstants.CONTENT_WEB_BUNDLE_PREFIX.length());
			return new PPYFileDescriptor(assetName);
		} else {
			LogUtils.w("unsupported scheme %s, %s", scheme, uriStr);
		}
		return null;
	}
	
	/**
	 * The trailing separator stops a sibling such as "/data/cache2/f" from matching base
	 * "/data/cache". The cache directory itself is not counted as inside, and a failure to resolve
	 * a path yields false.
	 */
	private boolean isInsideCacheDir(File file) {
		try {
			String base = new File(_cacheDir, ".").getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			LogUtils.w(e, "failed to resolve cache file");
			return false;
		}
	}
	
	/**
	 * Each line of the list becomes one entry; if reading fails the set stays empty and every
	 * bundle lookup misses.
	 */
	private void collectAssets() {
		try {
			IOUtils.linesFromStream(_context.getAssets().open("web-resources.lst"), _assets);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The connection is removed from both lists because its type is not checked. The request is
	 * notified outside the try, so it hears of the failure even if the removal throws.
	 */
	synchronized public void connectionFailed(PapayaUrlConnection con, int statusCode) {
		try {
			LogUtils.w("connection failed %d, %s", statusCode, con);
			_httpConnections.remove(con);
			_tcpConnections.remove(con);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		con.fireConnectionFailedToRequest(statusCode);
	}
	
	/**
	 * A cacheable response is written under its URL key only when the request has no save file of
	 * its own. A non-cacheable response whose URL has a __db_cache parameter is stored in a web
	 * database instead. The finally block drops the connection even when notifying it throws.
	 */
	synchronized public void connectionFinished(PapayaUrlConnection con) {
		try {
			PPYUrlRequest req = con.getRequest();
			if (con.getDataLength() <= 0) {
				LogUtils.w("null data from %s", req.getUrl());
			} else if (req.isCacheable() && req.getSaveFile() == null) {
				saveBytesWithKey(req.getUrl().toString(), con.getData());
			}
			
			if (!req.isCacheable()) {
				// responses flagged with a __db_cache query parameter are stored in a web database
				try {
					byte[] data = con.getData();
					if (data != null) {
						String urlStr = req.getUrl().toString();
						final String k_query_db_cache = "__db_cache=";
						int dbCacheIdx = urlStr.indexOf(k_query_db_cache);
						if (dbCacheIdx > -1) {
							// The parameter value runs to the next "&" or to the end of the URL,
							// and is URL-decoded and then parsed as JSON holding name, scope, key
							// and life.
							int ixAnd = urlStr.indexOf("&", dbCacheIdx);
							if (ixAnd == -1)
								ixAnd = urlStr.length();
							JSONObject cacheData = WebUtils.parseJsonObject((Uri.decode(urlStr.substring(k_query_db_cache.length() + dbCacheIdx, ixAnd))));
							if (cacheData != null) {
								String content = LangUtils.utf8String(data, null);
								if (content != null) {
									int life = cacheData.optInt("life", 0);									
									// A body containing "__life__" is parsed as JSON, and its life
									// replaces the one from the URL.
									if (content.contains("__life__")) {
										life = WebUtils.parseJsonObject(content).optInt("life", 0);
									}
									PPYDatabase db = PPYWebDatabaseManager.getInstance().findDatabase(cacheData.optString("name", ""), cacheData.optInt("scope", 0));
									if (db != null) {
										// A "__redirect__" body saves a null value with life 0
										// under the key instead of the content.
										if (content.contains("__redirect__")) {
											db.kvSave(cacheData.optString("key"), null, 0);
										} else {							
											db.kvSave(cacheData.optString("key"), content, life);
										}
									} else LogUtils.w("db is null %s", cacheData);
								} else LogUtils.w("content is null");
							} else LogUtils.w("invalid db cache json");					
						}
					}
				} catch (Exception e) {
					LogUtils.w("failed to handle db cache: %s", e);
				}
			}
			
			con.fireConnectionFinishedToRequest();
		} catch (Exception e) {
			LogUtils.w(e, "error occurred in connectionFinished");
			e.printStackTrace();
		} finally {
			_httpConnections.remove(con);
			_tcpConnections.remove(con);
		}
	}

	/**
	 * _closed is read before taking the lock. The HTTP pass runs first and then the TCP pass, and
	 * both run only when the queue is not empty. A request that needs a session id stays queued
	 * until EntryActivity.papaya.sessionid is set.
	 */
	public void poll() {
		if (this._closed) return;
			
		synchronized (this) {
			try {
				if (EntryActivity.papaya == null) return;
				
				String sessionId = EntryActivity.papaya.sessionid;
				if (!_requestQueue.isEmpty()) {
					int pos = 0;
					while (_httpConnections.size() < WebConstants.K_HTTP_CONNECTION_MAX &&
							!_requestQueue.isEmpty() && pos != -1) {						
						PPYUrlRequest selected = null;
						// Entries before pos were already found ineligible in this call, so the
						// scan restarts at the index just removed instead of at 0.
						for (int ix = pos; ix < _requestQueue.size(); ix++) {
							PPYUrlRequest temp = _requestQueue.get(ix);
							if (encapsulateHttpInTcp() && temp.getConnectionType() != WebConstants.CONNECTION_HTTP)
								continue;
							if (sessionId == null && temp.isRequireSid())
								continue;
							pos = ix;
							selected = temp;
							_requestQueue.remove(ix);
							break;
						}						
						
						// With no eligible request left, pos = -1 ends the loop, even if slots
						// remain.
						if (selected == null) {
							pos = -1;
							continue;
						} 						
						File targetFile = null;
							
						if (selected.isCacheable()) {					
							targetFile = cachedFile(selected.getUrl().toString(), true);
						}
						
						// Without a cached file a real connection is started. With one, the data
						// is delivered right away on this thread, and only if the request has a
						// delegate; otherwise the request is dropped.
						if (targetFile == null) {
							PapayaUrlBasicHttpConnection conn = new PapayaUrlBasicHttpConnection(selected, this);
							this._httpConnections.add(conn);
							this._httpService.submit(conn);
						} else {
							if (selected.getDelegate() != null) {
								byte[] data = IOUtils.dataFromFile(targetFile);					
								PapayaUrlBasicHttpConnection con=new PapayaUrlBasicHttpConnection(selected);							
								con.setData(data);
								con.fireConnectionFinishedToRequest();
							}
						}
					}
					
					if (encapsulateHttpInTcp()) {
						// fail tcp requests that have been pending for more than a minute
						long expire = System.currentTimeMillis() - WebConstants.K_TCP_CONNECTION_TIMEOUT;
						for (Iterator<PapayaUrlTcpConnection> ite = _tcpConnections.iterator(); ite.hasNext();) {
							PapayaUrlTcpConnection conn = ite.next();
							if (conn.getStartTime() < expire) {
								ite.remove();
								conn.fireConnectionFailedToRequest(408);
							}
						}
						pos = 0;
						while (_tcpConnections.size() < WebConstants.K_TCP_REQUEST_MAX &&
								!_requestQueue.isEmpty() && pos != -1) {
							PPYUrlRequest selected = null;
							for (int ix = pos; ix < _requestQueue.size(); ix++) {
								PPYUrlRequest temp = _requestQueue.get(ix);
								if (temp.getConnectionType() != WebConstants.CONNECTION_TCP)
									continue;
								if (sessionId == null && temp.isRequireSid())
									continue;								
								selected = temp;							
								pos = ix;
								_requestQueue.remove(ix);
								break;
							}
							
							if (selected == null) {
								pos = -1;
								continue;
							}						
							
							File targetFile = null;
							
							if (selected.isCacheable()) {					
								targetFile = cachedFile(selected.getUrl().toString(), true);
							}
							
							if (targetFile == null) {
								PapayaUrlTcpConnection conn = new PapayaUrlTcpConnection(selected, this);
								this._tcpConnections.add(conn);
								// Sends over the app's connection; the reply arrives later through
								// handleServerResponse, and onConnectionEstablished sends it
								// again.
								conn.sendRequest();
							} else {
								if (selected.getDelegate() != null) {									
									byte[] data = IOUtils.dataFromFile(targetFile);									
									PapayaUrlTcpConnection conn = new PapayaUrlTcpConnection(selected);
									conn.setData(data);
									conn.fireConnectionFinishedToRequest();
								}
							}
						}					
					}
				}
			} catch (Exception e) {
				LogUtils.w(e, "error occurred in web cache loop");
			}		
		}
	}
	
	
	/**
	 * Expects args laid out as command, original URL, redirect URL, status code and data. Commands
	 * other than 400 are ignored.
	 */
	public void handleServerResponse(Vector<Object> args) {
		if (LangUtils.intValue(args.get(0)) == 400) {
			String originalUrl = (String) args.get(1);
			String redirectUrl = (String) args.get(2);
			int statusCode = LangUtils.intValue(args.get(3));
			byte[] data = (byte[]) args.get(4);				
			
			synchronized (this) {
				try {							
					PapayaUrlTcpConnection conn = null;
					// Matches by URL string and takes the first match, so duplicate requests are
					// answered in list order.
					for (int i = 0; i < _tcpConnections.size(); i++) {
						PapayaUrlTcpConnection tmp = _tcpConnections.get(i);
						if (originalUrl.equals(tmp.getRequest().getUrl().toString())) {
							conn = tmp;
							_tcpConnections.remove(i);
							break;
						}
					}
					if (conn != null) {
						// Success needs status 200 and non-null data; any other status, or 200
						// without data, fails the connection with that status code.
						if (statusCode == 200 && data != null) {
							if (redirectUrl != null) {
								conn.setRedirectUrl(WebUtils.createURL(redirectUrl, null));
							}
							conn.setData(data);
							conn.fireConnectionFinished();
						} else {
							conn.fireConnectionFailed(statusCode);
						}
					} else {
						LogUtils.w("can't find related url %s", originalUrl);
					}
				} catch (Exception e) {
					LogUtils.w(e, "error occurred");
				}
			}
		}
	}
	
	public void onSessionIdUpdated(String oldSid, String newSid) {
		
	}

	/**
	 * Resends every pending TCP request, for example after the link comes back, without resetting
	 * their start times.
	 */
	public synchronized void onConnectionEstablished() {
		try {
			for (int i = 0; i < _tcpConnections.size(); i++) {
				PapayaUrlTcpConnection conn = _tcpConnections.get(i);
				conn.sendRequest();
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onConnectionLost() {
		
	}
	
	/**
	 * Writes to the same md5 path that cachedFile computes, so cachedFile(key, true) finds the
	 * data; write errors are only printed.
	 */
	synchronized public void saveCacheWebFile(String key, byte[] data) {
		try {
			File targetFile = cachedFile(key, false);
			IOUtils.writeBytesToFile(targetFile, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
