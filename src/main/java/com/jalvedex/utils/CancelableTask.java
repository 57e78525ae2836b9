package com.jalvedex.utils;

/**
 * A Runnable that does nothing once cancelled, so a posted task can be called off.
 */
public abstract class CancelableTask implements Runnable {
	/**
	 * volatile, so a cancel from one thread is seen by the thread that runs the task.
	 */
	private volatile boolean canceled = false;

	public final void run() {
		// Cancelling after runTask has started does not stop it.
		if (!canceled) {
			runTask();
		}
	}

	protected abstract void runTask();

	/** Cancels task; null is allowed. */
	public static void cancelTask(CancelableTask task) {
		if (task != null) {
			task.canceled = true;
		}
	}
}
