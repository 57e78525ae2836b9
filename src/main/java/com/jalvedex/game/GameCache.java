/*
 * Resolves game resource keys to readable files, checking a download cache directory first (each
 * file named by the MD5 of its key) and then the bundled asset list, and fetches missing keys from
 * the server. Keys to fetch wait in a request queue; sendRequestIf moves up to five of them into a
 * pending queue and sends them in one command-76 message. handleServerResponse handles command 23:
 * it frees the pending slot, refills the window, saves any returned bytes and notifies the canvas
 * engine. While a key sits in _requested, the request-aware lookups treat it as absent.
 */
package com.jalvedex.game;

import android.content.Context;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaStorageCache;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Vector;

public class GameCache extends PapayaStorageCache implements PapayaThread.CmdHandler {

	/**
	 * Filled by collectAssets: _assets holds the lines of the bundled asset list, and _assets_dir
	 * holds every parent directory prefix of those lines.
	 */
	private HashSet<String> _assets     = new HashSet<String>(1000);
	private HashSet<String> _assets_dir = new HashSet<String>(1000);
	
	/**
	 * Keys queued or in flight; a key leaves only when its response is handled, or when
	 * clearRequest or clearCache runs.
	 */
	private HashSet<String> _requested = new HashSet<String>();
	
	/**
	 * The first lookup of a key containing "face" skips the cache and bundle, so it is requested
	 * from the server; later lookups of that key read normally.
	 */
	private HashSet<String> _requestedFace = new HashSet<String>();
	/**
	 * Pending holds requests already sent and awaiting a response (at most five); the request
	 * queue holds unsent ones, and its front is sent first.
	 */
	private Vector _pendingRequestQueue = new Vector();
	private Vector _requestQueue = new Vector();
	private GameVersion _version;
	
	public GameCache(String cache, Context context) {
		super(cache, context);
		_version = new GameVersion();
		// Server command 23 is delivered to handleServerResponse.
		EntryActivity.papaya.registerCmds(this, 23);
	}

	protected boolean doInitCache() {
		collectAssets();
		_requested.clear();
		_requestedFace.clear();
		return true;
	}
	
	protected String keyToStoreName(String key) {
		return IOUtils.md5(key);
	}
	
	/**
	 * Prefixes "game-resources/" and drops "." and ".." segments instead of resolving them, e.g.
	 * "a/../b.png" becomes "game-resources/a/b.png" and "x.png" becomes "game-resources/x.png".
	 */
	public static String normalizeAssetName(String key) {
		if (!key.contains("/")) 
			return "game-resources/" + key;
		
		String[] ns = key.split("/");
		StringBuilder sb = new StringBuilder(key.length());
		sb.append("game-resources").append('/');
		int len = ns.length;
		for (int j = 0; j < len; j++) {
			String s = ns[j];
			if (s.equals("..") || s.equals(".")) {
				// relative path segments are dropped
			}
			else {
				sb.append(s);
				if (j < len - 1) 
					sb.append('/');
			}
		}
		return sb.toString();
	}
	
	public PPYFileDescriptor cacheFD(String key) {
		String s = keyToStoreName(key);
		File file = new File(_cacheDir, s); 
		return file.exists() ? new PPYFileDescriptor(file): null;
	}
	
	public PPYFileDescriptor bundleFD(String key) {
		String s = normalizeAssetName(key);
		return _assets.contains(s) ? new PPYFileDescriptor(s) : null;
	}
	
	public synchronized PPYFileDescriptor cacheOrBundleFD(String key) {
		PPYFileDescriptor fd = cacheFD(key); 
		if (fd == null) {
			fd = bundleFD(key);
		}
		return fd;
	}
	
	/**
	 * Returns null while the key is in flight; a first-seen face key also returns null, and is
	 * queued when request is true.
	 */
	public synchronized PPYFileDescriptor cacheOrBundleFD(String key, boolean request) {
		PPYFileDescriptor fd = null;
		if (_requested.contains(key)) return fd;
		if (key.contains("face") && !_requestedFace.contains(key)) {
			_requestedFace.add(key);
		}
		else {
			fd = cacheFD(key); 
			if (fd == null) fd = bundleFD(key);
		}
		if ((fd==null)&&(request)) {
			addRequest(key, -1);
			sendRequestIf();
		}
		return fd;
	}
	
	public synchronized String getFullPath(String key) {
		String s = keyToStoreName(key);
		File file = new File(_cacheDir, s); 
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		
		s = normalizeAssetName(key);
		return _assets.contains(s) ? s : null;
	}
	
	/**
	 * Returns true when the key was queued. With force, an existing file is re-requested with its
	 * local length, so the server gets the size of the copy already held.
	 */
	public synchronized boolean requestData(String key, boolean force) {
		PPYFileDescriptor fd = null;
		if (key.contains("face") && !_requestedFace.contains(key)) {
			_requestedFace.add(key);
		}
		else {
			fd = cacheOrBundleFD(key);
		}
		
		boolean request = false;
		if (fd==null) {
			addRequest(key, -1);
			request = true;
		}
		else if (force) {
			addRequest(key, fd.length(_context.getAssets()));
			request = true;
		}
		
		sendRequestIf();
		return request;
	}

	private int findPending(String key) {
		int i = 0;
		for (i=0; i<_pendingRequestQueue.size(); i++) {
			if (((PPYGameCacheRequest)_pendingRequestQueue.elementAt(i)).key.equals(key))
				return i;
		}
		return -1;
	}
	
	private PPYGameCacheRequest findRequest(String key) {
		int i = 0;
		for (i=0; i<_requestQueue.size(); i++) {
			if (((PPYGameCacheRequest)_requestQueue.elementAt(i)).key.equals(key))
				return (PPYGameCacheRequest)_requestQueue.elementAt(i);
		}
		return null;
	}
	
	/**
	 * Size -1 marks a key with no local copy. A key already pending is ignored; a key already
	 * queued is moved to the front so it goes out in the next send.
	 */
	private void addRequest(String key, int size) {

		int i = findPending(key);
		if (i!=-1) return;
		
		_requested.add(key);
		
		PPYGameCacheRequest r = findRequest(key);
		if (r == null) {
			r = new PPYGameCacheRequest(key, size);
			_requestQueue.add(r);
		}
		else {
			_requestQueue.remove(r);
			_requestQueue.insertElementAt(r, 0);
		}
	}
	
	public synchronized void sendRequestIf() {
		// At most five requests are in flight; the rest wait until responses free a slot.
		if (_pendingRequestQueue.size()>=5 || _requestQueue.isEmpty()) {
			return;
		}
		
		Vector send = new Vector();
		// Message layout is 76 followed by one key and local size pair for each request moved to
		// pending.
		send.add(76);
		PPYGameCacheRequest r;
		
		while (!_requestQueue.isEmpty() && _pendingRequestQueue.size()<5) {
			r = (PPYGameCacheRequest)_requestQueue.remove(0);
			_pendingRequestQueue.add(r);
			send.add(r.key);
			send.add(r.localSize);
		}

		if (send.size()>1) {
			try {
				if (EntryActivity.papaya.con.send(send) == false) {
					LogUtils.w("failed to send %s", send);
				}
			}
			catch (Exception e) {
				LogUtils.e(e, "in requestData");
			}
		}
	}

	public synchronized byte[] data(String key) {
		if (key == null) return null;
		PPYFileDescriptor fd = cacheOrBundleFD(key); 
		return fd==null ? null : IOUtils.dataFromStream(fd.openInput(_context.getAssets()));
	}
	
	/**
	 * For each listed path every ancestor is recorded, e.g. "a/b/c.png" adds "a/b" and "a". A
	 * missing or unreadable list is only logged, leaving the sets partly or wholly empty.
	 */
	private void collectAssets() {
		try {
			String line;
			InputStream is = _context.getAssets().open("game-resources.lst");
			IOUtils.linesFromStream(is, _assets);
			
			String dir;
			for (String asset : _assets) {
				line = asset;
				while (true) {
					int n = line.lastIndexOf('/'); 
					if (n == -1) break;
					dir = line.substring(0, n); 
					line = dir;
					_assets_dir.add(dir);
				}
			}
		}
		catch (Exception e) {
			LogUtils.w(e, "collectAssets");
		}
	}

	/**
	 * A two-element response [23, key] carries no data, so the key is re-requested if it still
	 * cannot be found; a longer one saves the bytes in element 2 under the key.
	 */
	public synchronized void handleServerResponse(Vector<Object> dataList) {
		int cmd = LangUtils.intValue(dataList.get(0));
		if (cmd == 23) {
			String key = (String)dataList.get(1);
			int n = findPending(key);
			if (n!=-1) {
				// The slot is freed before sendRequestIf so the next queued request can use it.
				_pendingRequestQueue.remove(n);
			}
			else {
				LogUtils.w("not found in pending %s", key);
			}
				
			sendRequestIf();
			
			if (dataList.size() == 2) {
				PPYFileDescriptor fd = cacheOrBundleFD(key);
				if (fd == null) {
					LogUtils.i("nil fd %s", key);
					requestData(key, false);
				}
			}
			else {
				if (dataList.get(2) != null) {
					byte[] data = (byte[])dataList.get(2);
					if (!saveBytesWithKey(key, data)) {
						LogUtils.w("failed to save cache file %s", key);
					}
				}
			}
			
			// The engine is notified even when nothing was saved.
			if (CanvasActivity.instance!=null) {
				try {
					CanvasActivity.instance.engine.requestResponsed(key);
				}
				catch (Exception e) {
					LogUtils.e("resource response: "+e);
				}
			}
			
			_requested.remove(key);
		}
		else {
			LogUtils.w("unhandled cmd %d", cmd);
		}
	}
	
	protected void doClose() {
		if (_version.getDownloadView() != null)
			_version.getDownloadView().setClose(true);
	}
	
	public GameVersion getVersion() {
		return _version;
	}
	
	/**
	 * Request tracking and version state are reset before the base cache is cleared.
	 */
	@Override
	public boolean clearCache() {
		_requested.clear();
		_requestedFace.clear();
		_version.clear();
		return super.clearCache();
	}
	
	public boolean exist(String key) {
		return isFile(key) || isDirectory(key);
	}
	
	/**
	 * Both checks compare the raw key with the list entries, without normalizeAssetName.
	 */
	public boolean isFile(String key) {
		return _assets.contains(key);
	}
	
	public boolean isDirectory(String key) {
		return _assets_dir.contains(key);
	}
	
	@Override
	public void close() {
		super.close();
	}

	/**
	 * Drops queued and pending requests unsent; later responses for them log "not found in
	 * pending".
	 */
	public synchronized void clearRequest() {
		_pendingRequestQueue.clear();
		_requestQueue.clear();
		_requested.clear();
	}

	/**
	 * Reports false while the key is in flight, even if a file exists.
	 */
	public synchronized boolean existResource(String key) {
		if (_requested.contains(key)) return false;
		return (getFullPath(key)!=null);
	}

	public synchronized boolean requestResource(String key) {
		boolean needRequest =  false;
		if (!existResource(key)) {
			needRequest =  true;
			addRequest(key, -1);
			sendRequestIf();
		}
		return needRequest;
	}

	/**
	 * Removes whichever descriptor the cache-then-bundle lookup finds; false when none is found.
	 */
	public boolean expireResource(String key) {
		PPYFileDescriptor pf = cacheOrBundleFD(key);
		return pf != null && pf.remove();
	}

	public Object resourceImage(String key) {
		PPYFileDescriptor fd = cacheOrBundleFD(key);
		return fd != null ? ViewUtils.bitmapFromFD(fd, EntryActivity.instance.getAssets()): null;
	}
}
