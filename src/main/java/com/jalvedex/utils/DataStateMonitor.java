package com.jalvedex.utils;

/**
 * A listener that is notified when a DataStateProvider's data changes.
 */
public interface DataStateMonitor {

	/**
	 * This called on data state changed.
	 * <p> This method is running in UI thread, if returning true, the registration of this monitor will be removed
	 * 
	 * @param provider the provider of the state changed
	 * @return true if want to remove the registration of the monitor
	 */
	public boolean onDataStateChanged(DataStateProvider provider);

}
