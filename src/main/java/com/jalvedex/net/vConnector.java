package com.jalvedex.net;

/**
 * A connection to the game server that carries whole messages. States: 0 closed, 1 connecting,
 * 2 connected, 3 closing; each change is reported to the delegate.
 */
public abstract class vConnector {
  public interface Delegate {
    void onConnectionStateUpdated(int oldState, int newState);
  }

  protected Delegate delegate;
  /** Set by the network thread and read by others. */
  protected volatile int state = 0;
  /** When the current connection started (ms); read to tell a fresh failure from a lost link. */
  public long connected_time;

  protected vConnector(Delegate _delegate) {
    delegate = _delegate;
  }

  /** Type 0 is the TCP connector; there is no other. */
  public static vConnector getConnecter(int type, Delegate _delegate) {
    // Any other type yields null, so callers must check the result.
    if (type == 0) {
      return new vSocketConnector(_delegate);
    }
    return null;
  }

  protected void setState(int newState) {
    // The old value is read before the write, so the delegate sees the real transition. It runs on
    // the caller's thread, after state already holds the new value.
    int old = state;
    state = newState;
    // With no delegate, the change is only stored.
    if (delegate != null) {
      delegate.onConnectionStateUpdated(old, newState);
    }
  }

  public abstract void connect(String host, int port);

  public abstract int state();

  public abstract void close();

  /** The next received message, or null. */
  public abstract byte[] recv();

  /** Queues a message; a null message only asks whether data is still waiting to be sent. */
  public abstract boolean send(Object data);
}
