/*
 * Limits how many OfferTasks run at once: enqueue starts a task immediately while fewer than
 * maxConcurrent are running, and otherwise parks it in pending.
 */
package com.jalvedex.offerimpl;

import java.util.ArrayList;

final class TaskQueue {
  int maxConcurrent = 1;
  ArrayList running;
  ArrayList pending;

  public TaskQueue(int concurrent) {
    maxConcurrent = concurrent;
    running = new ArrayList(concurrent);
    pending = new ArrayList(10);
  }

  public final void cancelAll(boolean cancelRunning) {
    int i = 0;
    if (cancelRunning) {
      for (i = 0; i < running.size(); ++i) {
        OfferTask task = (OfferTask) running.get(i);
        task.cancel(true);
      }
    }
    // Both lists are cleared even when running tasks are not cancelled, so those tasks keep
    // running untracked.
    running.clear();
    pending.clear();
  }

  public final boolean enqueue(OfferTask task) {
    boolean executed = true;
    task.setOwner(this);
    if (running.size() < maxConcurrent) {
      running.add(task);
      task.execute(new Void[0]);
    } else {
      pending.add(task);
      executed = false;
    }
    return executed;
  }
}
