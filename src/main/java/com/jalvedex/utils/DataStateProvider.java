package com.jalvedex.utils;

/**
 * A source of data whose changes are reported to registered DataStateMonitors.
 */
public interface DataStateProvider {
	public void registerMonitor(DataStateMonitor m);

	public void unregisterMonitor(DataStateMonitor m);

	public void fireDataStateChanged();
}
