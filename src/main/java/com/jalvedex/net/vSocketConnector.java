/*
 * Keeps one non-blocking TCP connection and exchanges length-prefixed messages over it on a
 * background thread. connect() closes any previous connection, waits for the old thread to end,
 * opens the channel and starts run(), which selects on the channel, reads 4-byte big-endian
 * lengths and their payloads into recvbuffer, and drains sendbuffer. Other threads queue messages
 * with send() and poll finished ones with recv(). The state field is 1 while connecting, 2 while
 * connected, 3 when closing or after an error, and 0 once the thread has torn down.
 */
package com.jalvedex.net;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Vector;

public class vSocketConnector extends vConnector implements Runnable {
  protected String host;
  protected int port;
  private SocketChannel conn;
  protected Vector<byte[]> recvbuffer = new Vector<byte[]>();
  /**
   * Each send adds a header buffer followed by its payload buffer.
   */
  protected Vector<ByteBuffer> sendbuffer = new Vector<ByteBuffer>();
  protected boolean running = false;
  Selector sel = null;

  public vSocketConnector(Delegate _delegate) {
    super(_delegate);
  }
  
  public void connect(String _host, int _port) {
    close();
    // Busy-waits until the previous run() reaches its end, where running is cleared.
    while (running) {
      // imitate a spin-lock
    }
    host = _host;
    port = _port;
    setState(1);
    // Only a successful connect starts the loop thread; on failure the channel is closed and state
    // returns to 0.
    if (_connect()) {
      setState(2);
      new Thread(this).start();      
    }else {
      _close();
      setState(0);   
    }
  }

  public int state() {
    return state;
  }

  public void close(){
    // State 3 makes run() leave its loop, after which it closes the channel and sets state 0.
    if( state != 0 ){
      try{
        setState(3);
        _close();
        recvbuffer.removeAllElements();
        sendbuffer.removeAllElements();
        host = null;
      }catch(Exception e){}
    }
  }

  protected boolean _connect(){		
    boolean result = false;	
    try {
      conn = SocketChannel.open();
      try {
        conn.socket().setTcpNoDelay(true);
      } catch (SocketException e) {
        LogUtils.e(e, "socket setting");
      }
      conn.configureBlocking(false);
      conn.connect(new InetSocketAddress(host,port));
      // Polls finishConnect up to 150 times, 100 ms apart, so a connect gives up after about 15
      // seconds; any exception yields false.
      int cnt = 0;
      while( !conn.finishConnect() && cnt < 150 ){
        Thread.sleep(100);
        cnt++;
      }
      result = conn.isConnected();
    } catch (SecurityException e) {
    }catch(Exception e){
    }
    return result;
  }

  public void run() {
    connected_time = System.currentTimeMillis();
    int idlecnt = 0;
    running = true;
    setState(2);
    ByteBuffer head = ByteBuffer.allocate(4);
    ByteBuffer content = null;
    int contentLength = 0;
    head.order(ByteOrder.BIG_ENDIAN);
    if (EntryActivity.instance != null) {
      if (ViewUtils.isEmulator(EntryActivity.instance)) {
        System.setProperty("java.net.preferIPv6Addresses", "false");
      }
    }
    try {
      sel = Selector.open();
      SelectionKey key = conn.register(sel, SelectionKey.OP_READ);
      int ops;
      // Each pass waits in select for up to one second, so idlecnt roughly counts seconds of
      // silence unless a wakeup cuts a wait short.
      while (this.state == 2) {
        try {
          if (!conn.isConnected()) {
            setState(3);
            break;
          }
          // Write interest is set only while data is queued, since a writable socket is almost
          // always ready and selecting on it with nothing to send would spin.
          ops = SelectionKey.OP_READ;
          if (sendbuffer.size() > 0) {
            ops |= SelectionKey.OP_WRITE;
          }
          key.interestOps(ops);
          sel.select(1000);
          if (key.isValid()) {
            ops = key.readyOps();
          }else {
            try {
              LogUtils.i("invalid key");
              key.cancel();
            } catch (Exception ex) {
              LogUtils.w(ex, "Failed to cancel key");
            }
            setState(3);
            break;
          }
          // idle detected
          idlecnt++;
          
          // read incoming data
          if( (ops & SelectionKey.OP_READ) > 0 ){
            int ret;
            // A non-null content means a header was read and its payload is being filled;
            // otherwise bytes go into the 4-byte header.
            if (content != null) {
              try {
                ret = conn.read(content);
              } catch (Exception ex) {
                LogUtils.w(ex, "Failed to read content");
                ret = -1;
              }
            }else {
              try {
                ret = conn.read(head);
              } catch (Exception ex) {
                LogUtils.w(ex, "Failed to read head");
                ret = -1;
              }
            }
            // A negative result means end of stream or a read error; both close the connection.
            if( ret < 0 ){
              LogUtils.i("read failed ret=%d, closing the channel", ret);
              setState(3);
              break;
            }else if( ret > 0 ){
              idlecnt = 0;
              // Rewinding head after reading the length lets the next message's header fill it
              // from the start; the first payload buffer holds at most 8192 bytes.
              if (!head.hasRemaining()) {
                ((Buffer)head).rewind();
                int len = head.getInt();
                ((Buffer)head).rewind();
                if (len < 0) {
                  LogUtils.i("invalid length %d, closing the channel", len);
                  setState(3);
                  break;
                }
                contentLength = len;
                content = ByteBuffer.allocate(Math.min(len, 8192));
              }
              // A full payload buffer doubles, capped at the announced length, until it reaches
              // that length and is queued; e.g. 20000 allocates 8192, grows to 16384, then 20000,
              // then is delivered, while length 0 is delivered at once as an empty array.
              if (content != null && !content.hasRemaining()) {
                if (content.capacity() < contentLength) {
                  ByteBuffer grown = ByteBuffer.allocate((int) Math.min((long) contentLength, content.capacity() * 2L));
                  ((Buffer)content).flip();
                  grown.put(content);
                  content = grown;
                } else {
                  recvbuffer.add(content.array());
                  content = null;
                }
              }
            }
          }								

          if( (ops & SelectionKey.OP_WRITE) > 0 && sendbuffer.size() > 0 ){
            idlecnt = 0;
            // A partial write leaves the buffer at the front for a later pass; a write error sets
            // state 3 and the loop stops at its next check.
            ByteBuffer bb = sendbuffer.elementAt(0);
            try {
              conn.write(bb);
            } catch (Exception e) {  // NIO: may throw exception
              setState(3);
            }
            if( !bb.hasRemaining() )
              sendbuffer.remove(0);
          }								

          // After 60 quiet passes a one-element vector holding 9999 is queued through send().
          if( idlecnt >= 60 ){
            idlecnt = 0;
            Vector v = new Vector();
            v.add(new Integer(9999));
            send(v);
          }
        } catch (Exception ex) {
          LogUtils.e(ex, "other error in run of vSocketConnector");
          setState(3);
          break;
        }
      }
      key.cancel();
      sel.close();
    } catch (Exception e) {
      LogUtils.e(e, "error in run of vSocketConnector");
      try {
        sel.close();
      } catch (Exception ex) {
        LogUtils.w(ex, "Failed to close selector in run");
      }
    }
    if (conn != null) {
      try {
        conn.close();
      } catch (IOException e) {
        LogUtils.w(e, "Failed to close conn in run");
      }
    }
    // Clearing running last releases a connect() spinning on it.
    setState(0);
    running = false;
  }
  
  public byte[] recv() {
    byte[] result = null;
    // Returns null unless connected or when nothing has arrived; each call removes one whole
    // payload.
    if( this.state != 2 )
      return null;
    try {
      result = recvbuffer.size() == 0 ? null : recvbuffer.remove(0);
    } catch (Exception e) {
    }
    return result;
  }
  
  public boolean send(Object data){
    // A null argument queues nothing and reports whether output is still pending.
    if( data == null )
      return sendbuffer.size() > 0;
    byte[] buf = util.dumps(data);
    ByteBuffer head = ByteBuffer.allocate(4);
    head.order(ByteOrder.BIG_ENDIAN);
    head.putInt(buf.length);
    ((Buffer)head).rewind();
    // Both buffers are added under one lock so concurrent sends keep each header next to its
    // payload.
    synchronized (sendbuffer) {
      sendbuffer.addElement(head);
      sendbuffer.addElement(ByteBuffer.wrap(buf));
    }
    // Waking the selector lets run() add write interest now instead of after its one-second
    // timeout.
    if( sel != null )
      sel.wakeup();
    return true;
  }
  
  protected void _close(){
    try{
      conn.close();
      conn = null;
    }catch(Exception e){
      LogUtils.e(e, "failed to close connection");
    }
  }
}
