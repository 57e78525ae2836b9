/*
 * Keeps the installed version of each game per language in a two-level map. The map is loaded
 * lazily from "papayagameversion" and written back in full on every change. Also tracks at most
 * one download view at a time. startDownload creates that view, downloadFinished clears it and
 * records the new version, and downloadFailed only clears it. Either one must run before another
 * download can start.
 */
package com.jalvedex.game;

import android.view.ViewGroup;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.GameDownloadView;

import java.util.HashMap;

public class GameVersion {
	/**
	 * Null until ensureMap runs; keyed by game id, then by language.
	 */
	private HashMap<Integer, HashMap<String, Integer>>_versionMap;

	private GameDownloadView _downloadView = null;

	public synchronized int getLocalVersion(int gameId, String language) {
		ensureMap();
		HashMap<String, Integer> v = _versionMap.get(gameId);
		if ((v != null) && v.containsKey(language)) {
			return v.get(language);
		}
		// -1 means no version is stored for this game and language.
		return -1;
	}

	public synchronized void setLocalVersion(int gameId, String language, int version) {
		ensureMap();
		HashMap<String, Integer> v = _versionMap.get(gameId);
		if (v == null) {
			v = new HashMap<String, Integer>();
			_versionMap.put(gameId, v);
		}
		v.put(language, version);
		LogUtils.i("update game version %d, %s, %d", gameId, language, version);
		saveStorage();
	}

	public synchronized void saveStorage() {
		util.write("papayagameversion", util.dumps(_versionMap));
	}

	public synchronized boolean startDownload(int gameId, String language, String name) {
		// A running session blocks a new one; the caller gets false and nothing is started.
		if (_downloadView != null) {
			LogUtils.w("Won't start a new download session, a session in processing...");
			return false;
		}
		else {
			_downloadView = new GameDownloadView(EntryActivity.instance);
			_downloadView.startDownload(gameId, language, name);
			return true;
		}
	}

	public void showDownloadView(ViewGroup parent, ViewGroup.LayoutParams layout) {
		if (_downloadView != null) {
			_downloadView.setLayoutParams(layout);
			ViewUtils.addView(parent, _downloadView);
		}
		else {
			LogUtils.w("no download session");
		}
	}

	public boolean hasDownloadView() {
		return _downloadView != null;
	}

	public GameDownloadView getDownloadView() {
		return _downloadView;
	}

	public void downloadFinished(int gameId, String language, int version) {
		this._downloadView = null;
		setLocalVersion(gameId, language, version);
	}

	public void downloadFailed(int gameId, String language) {
		this._downloadView = null;
	}

	/**
	 * Loads the map once. If the file is absent, empty or fails to parse, it starts from an empty
	 * map; a parse error is only logged, and the next save writes the in-memory map under the same
	 * name.
	 */
	@SuppressWarnings("unchecked")
	private void ensureMap() {
		if (_versionMap == null) {
			if (util.exist("papayagameversion")) {
				byte[] data = util.read("papayagameversion");
				if (data != null) {
					try {
						_versionMap = (HashMap<Integer, HashMap<String, Integer>>)util.loads(data);
					}
					catch (Exception e) {
						LogUtils.w(e, "Failed to loads versionMap");
					}
				}
			}
			if (_versionMap == null) {
				_versionMap = new HashMap<Integer, HashMap<String, Integer>>();
			}
		}
	}

	/**
	 * Empties every stored version and saves the empty map.
	 */
	public void clear() {
		ensureMap();
		_versionMap.clear();
		saveStorage();
	}
}
