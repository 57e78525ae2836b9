/*
 * Keeps weakly referenced monitors and notifies them, passing the owning provider rather than this
 * list. Registration is deduplicated by identity. Firing runs directly on the main thread and
 * otherwise goes through ViewUtils.runInHandlerThread. Each pass removes monitors that were
 * collected and those that return true.
 */
package com.jalvedex.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class DataStateMonitorList implements DataStateProvider {
	
	private ArrayList<WeakReference<DataStateMonitor>> monitorRefs;
	private DataStateProvider provider;

	public DataStateMonitorList(DataStateProvider provider) {
		monitorRefs = new ArrayList<WeakReference<DataStateMonitor>>(4);
		this.provider = provider;
	}
	
	public int indexOf(DataStateMonitor m) {
		for (int i = 0; i < monitorRefs.size(); i++) {
			// Identity comparison, so a monitor that is equal but a different object still counts
			// as new.
			if (monitorRefs.get(i).get() == m) return i;
		}
		return -1;
	}
	
	@Override
	public void registerMonitor(DataStateMonitor m) {
		if (indexOf(m) == -1) {
			monitorRefs.add(new WeakReference<DataStateMonitor>(m));
		}
	}

	@Override
	public void unregisterMonitor(DataStateMonitor m) {
		int i = indexOf(m);
		if (i != -1) {
			monitorRefs.remove(i);
		}
	}

	public void fireDataStateChangedInUIThread() {
		Iterator<WeakReference<DataStateMonitor>> iter = monitorRefs.iterator();
		while (iter.hasNext()) {
			WeakReference<DataStateMonitor> ref = iter.next();
			DataStateMonitor m = ref.get();
			if (m != null) {
				try {
					if (m.onDataStateChanged(provider)) {
						// iter.remove is used because removing from the list itself during the
						// loop would break the iteration.
						iter.remove();
					}
				} catch (Exception e) {
					LogUtils.w("Failed to callback onDataStateChanged on %s: %s",	m, e);
				}
			} else {
				iter.remove();
			}
		}
	}

	@Override
	public void fireDataStateChanged() {
		if (ViewUtils.isMainThread()) {
			fireDataStateChangedInUIThread();
		} else {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					fireDataStateChangedInUIThread();
				}
			});
		}
	}


}
