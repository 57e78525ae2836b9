/*
 * A Robolectric test that connects vConnector to a ServerSocket on a free loopback port and
 * exchanges one frame each way. A frame is a 4-byte big-endian length followed by util.dumps of a
 * Vector. The payload mixes ints, longs, a non-ASCII string, a 20000-byte array, nulls, a nested
 * Vector of arrays and a map, so each encoded type is checked after a round trip.
 */
package com.jalvedex.net;

import static org.junit.Assert.*;

import com.jalvedex.utils.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class vSocketConnectorTest {
  @Test
  public void exchangesFramesOfEveryTypeWithALoopbackPeer() throws Exception {
    // Port 0 lets the system choose a free port.
    ServerSocket server = new ServerSocket(0);
    vConnector con = vConnector.getConnecter(0, (old, cur) -> {});
    con.connect("127.0.0.1", server.getLocalPort());
    Socket peer = server.accept();
    // The test expects state 2 once accept has returned.
    assertEquals(2, con.state());

    HashMap<Object, Object> map = new HashMap<>();
    map.put(1, "one");
    map.put("two", 2L);
    Vector<Object> inner = new Vector<>(Arrays.asList(null, new int[] {1, -2}, new String[] {"a", null}));
    byte[] big = new byte[20000];
    for (int i = 0; i < big.length; i++) big[i] = (byte) i;
    Vector<Object> sent = new Vector<>(Arrays.asList(7, 7L, "h\u00e9llo", big, null, inner, map));

    // app to peer: 4-byte big-endian length, then util.dumps of the Vector
    con.send(sent);
    DataInputStream in = new DataInputStream(peer.getInputStream());
    byte[] frame = new byte[in.readInt()];
    in.readFully(frame);
    assertSame(sent.size(), ((Vector<?>) util.loads(frame)).size());
    // Arrays inside the Vector do not compare by value, so the decoded frame is encoded again and
    // the bytes are compared.
    assertArrayEquals(util.dumps(sent), util.dumps(util.loads(frame)));

    // peer to app, a frame longer than 8192 bytes
    byte[] out = util.dumps(sent);
    DataOutputStream os = new DataOutputStream(peer.getOutputStream());
    os.writeInt(out.length);
    os.write(out);
    os.flush();
    byte[] got = null;
    // recv() is polled every 50 ms, up to 100 times or 5 seconds, until it returns a frame rather
    // than null.
    for (int i = 0; i < 100 && got == null; i++) {
      Thread.sleep(50);
      got = con.recv();
    }
    Vector<?> back = (Vector<?>) util.loads(got);
    assertEquals(Integer.valueOf(7), back.get(0));
    assertEquals(Long.valueOf(7), back.get(1));
    assertEquals("h\u00e9llo", back.get(2));
    assertArrayEquals(big, (byte[]) back.get(3));
    assertNull(back.get(4));
    Vector<?> in2 = (Vector<?>) back.get(5);
    assertNull(in2.get(0));
    assertArrayEquals(new int[] {1, -2}, (int[]) in2.get(1));
    assertArrayEquals(new String[] {"a", null}, (String[]) in2.get(2));
    assertEquals(map, back.get(6));

    con.close();
    peer.close();
    server.close();
  }
}
