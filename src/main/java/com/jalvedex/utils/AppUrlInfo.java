/*
 * Lazy map from app ID to URL. A miss sends message 602 with the ID once and marks it pending, and
 * put stores the answer and clears the mark. Monitor calls go to a DataStateMonitorList bound to
 * this object.
 */
package com.jalvedex.utils;

import com.jalvedex.base.EntryActivity;

import java.util.HashMap;
import java.util.HashSet;

public class AppUrlInfo implements DataStateProvider {
	private HashMap<Integer, String> urls;
	private HashSet<Integer> pendingIDs;
	private DataStateMonitorList monitorList;

	public AppUrlInfo() {
		monitorList = new DataStateMonitorList(this);
		urls = new HashMap<Integer, String>(20);
		pendingIDs = new HashSet<Integer>(10);
	}

	@Override
	public void registerMonitor(DataStateMonitor m) {
		monitorList.registerMonitor(m);
	}

	@Override
	public void unregisterMonitor(DataStateMonitor m) {
		monitorList.unregisterMonitor(m);
	}

	@Override
	public void fireDataStateChanged() {
		monitorList.fireDataStateChanged();
	}

	/**
	 * contains also starts the fetch on a miss, so polling it requests each ID only once.
	 */
	public boolean contains(int appID) {
		if (urls.containsKey(appID)) {
			return true;
		}
		get(appID);
		return false;
	}

	public String get(int appID) {
		// While an ID is pending, get returns null without sending again.
		if (!urls.containsKey(appID) && !pendingIDs.contains(appID)) {
			EntryActivity.papaya.send(602, appID);
			pendingIDs.add(appID);
			return null;
		}
		return urls.get(appID);
	}

	/**
	 * put fires no change notification itself.
	 */
	public void put(int appID, String url) {
		urls.put(appID, url);
		pendingIDs.remove(appID);
	}
}
