package com.jalvedex.offerimpl;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class OfferTask extends AsyncTask<Void, Void, Object> {
  public interface ResultCallback {
    void onResult(OfferTask task, Object result);
  }

  /**
   * Weak, so a pending task does not keep its callback, such as a dialog, alive. A collected
   * callback simply gets no result.
   */
  protected WeakReference callbackRef;
  protected String url;
  private TaskQueue owner;

  public OfferTask(ResultCallback callback, String url) {
    this.callbackRef = new WeakReference(callback);
    this.url = url;
  }

  final void setOwner(TaskQueue owner) {
    this.owner = owner;
  }

  protected abstract Object runInBackground();

  @Override
  protected final Object doInBackground(Void... params) {
    return runInBackground();
  }

  @Override
  protected final void onPostExecute(Object result) {
    // The queue slot is freed first, so the next task starts even when the callback is gone.
    finish();
    ResultCallback callback = (ResultCallback) callbackRef.get();
    if (callback != null) {
      callback.onResult(this, result);
    }
  }

  @Override
  protected final void onCancelled() {
    finish();
  }

  // frees this task's place in its queue and starts the next pending task
  private void finish() {
    if (owner != null) {
      owner.pending.remove(this);
      // Only a task that was running frees a slot. A pending task that is cancelled just leaves
      // the queue.
      if (owner.running.remove(this) && !owner.pending.isEmpty()) {
        owner.enqueue((OfferTask) owner.pending.remove(0));
      }
    }
  }
}
