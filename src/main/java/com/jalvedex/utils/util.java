package com.jalvedex.utils;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.NotifyingService;
import com.jalvedex.chat.vCard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * The wire and storage encoding (dumps/loads), the named record store, and small helpers.
 * <p>
 * Encoding: every value is one tag byte followed by its body; all numbers are big-endian.
 * <pre>
 * 0 null      no body
 * 1 Integer   4 bytes
 * 2 Long      8 bytes
 * 3 String    4-byte length, then that many UTF-8 bytes
 * 4 byte[]    4-byte length, then the bytes
 * 5 Vector    4-byte count, then each element as a value
 * 6 HashMap   4-byte count, then key value, value value for each entry
 * 7 int[]     4-byte count, then 4 bytes per int
 * 8 String[]  4-byte count, then each element as a value (String or null)
 * </pre>
 * dumps/loads need no Android Context, so the stand-in server can use them too.
 */
public class util {
	static final int T_NULL = 0;
	static final int T_INT = 1;
	static final int T_LONG = 2;
	static final int T_STRING = 3;
	static final int T_BYTES = 4;
	static final int T_VECTOR = 5;
	static final int T_MAP = 6;
	static final int T_INTS = 7;
	static final int T_STRINGS = 8;

	public static byte[] dumps(Object o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			dump(new DataOutputStream(bos), o);
		} catch (IOException e) {
			// a ByteArrayOutputStream never fails
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	private static void dump(DataOutputStream out, Object o) throws IOException {
		if (o == null) {
			out.writeByte(T_NULL);
		} else if (o instanceof Integer) {
			out.writeByte(T_INT);
			out.writeInt((Integer) o);
		} else if (o instanceof Long) {
			out.writeByte(T_LONG);
			out.writeLong((Long) o);
		} else if (o instanceof String) {
			out.writeByte(T_STRING);
			byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
		} else if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			out.writeByte(T_BYTES);
			out.writeInt(b.length);
			out.write(b);
		} else if (o instanceof Vector) {
			Vector v = (Vector) o;
			out.writeByte(T_VECTOR);
			out.writeInt(v.size());
			for (int i = 0; i < v.size(); i++) {
				dump(out, v.elementAt(i));
			}
		} else if (o instanceof Map) {
			Map m = (Map) o;
			out.writeByte(T_MAP);
			out.writeInt(m.size());
			for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				dump(out, e.getKey());
				dump(out, e.getValue());
			}
		} else if (o instanceof int[]) {
			int[] a = (int[]) o;
			out.writeByte(T_INTS);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeInt(a[i]);
			}
		} else if (o instanceof String[]) {
			String[] a = (String[]) o;
			out.writeByte(T_STRINGS);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				dump(out, a[i]);
			}
		} else {
			throw new IllegalArgumentException("cannot dump " + o.getClass().getName());
		}
	}

	public static Object loads(byte[] data) {
		try {
			return load(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			throw new IllegalArgumentException("malformed data", e);
		}
	}

	private static Object load(DataInputStream in) throws IOException {
		int tag = in.readUnsignedByte();
		int n;
		switch (tag) {
		case T_NULL:
			return null;
		case T_INT:
			return in.readInt();
		case T_LONG:
			return in.readLong();
		case T_STRING:
			return new String(readBytes(in), StandardCharsets.UTF_8);
		case T_BYTES:
			return readBytes(in);
		case T_VECTOR: {
			n = in.readInt();
			Vector v = new Vector(Math.min(n, 1024));
			for (int i = 0; i < n; i++) {
				v.addElement(load(in));
			}
			return v;
		}
		case T_MAP: {
			n = in.readInt();
			HashMap m = new HashMap();
			for (int i = 0; i < n; i++) {
				Object k = load(in);
				m.put(k, load(in));
			}
			return m;
		}
		case T_INTS: {
			n = in.readInt();
			int[] a = new int[n];
			for (int i = 0; i < n; i++) {
				a[i] = in.readInt();
			}
			return a;
		}
		case T_STRINGS: {
			n = in.readInt();
			String[] a = new String[n];
			for (int i = 0; i < n; i++) {
				a[i] = (String) load(in);
			}
			return a;
		}
		default:
			throw new IOException("unknown tag " + tag);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > in.available()) {
			throw new IOException("bad length " + n);
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	// ---- record store: one file per record name in the app's files dir ----

	/**
	 * The app runs the store from EntryActivity and, with no activity (e.g. after boot), from
	 * NotifyingService; each sets its static instance before it touches a record.
	 */
	private static File record(String name) {
		File dir = EntryActivity.instance != null ? EntryActivity.instance.getFilesDir()
				: NotifyingService.instance.getFilesDir();
		return new File(dir, name);
	}

	public static synchronized boolean exist(String name) {
		return record(name).exists();
	}

	public static synchronized byte[] read(String name) {
		return IOUtils.dataFromFile(record(name));
	}

	public static synchronized void write(String name, byte[] data) {
		IOUtils.writeBytesToFile(record(name), data);
	}

	public static synchronized void del(String name) {
		record(name).delete();
	}

	// ---- text and hashes ----

	public static byte[] utf8_encode(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String utf8_decode(Object o) {
		if (o instanceof byte[]) {
			return new String((byte[]) o, StandardCharsets.UTF_8);
		}
		return o == null ? null : o.toString();
	}

	public static byte[] getmd5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Where to cut s so that s.substring(0, result) fits in j chars and ends after a space when
	 * there is one; a word longer than the line is cut at j.
	 */
	public static int wrapword(String s, int j) {
		if (j <= 0 || j >= s.length() || s.charAt(j) == ' ' || s.charAt(j - 1) == ' ') {
			return j;
		}
		int k = s.lastIndexOf(' ', j - 1);
		return k > 0 ? k + 1 : j;
	}

	// ---- PNG helpers ----

	public static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static void writeInt(int v, byte[] b, int off) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	/** The CRC-32 of b[off..off+len) as 4 big-endian bytes, as a PNG chunk stores it. */
	public static byte[] crc32(byte[] b, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		byte[] ret = new byte[4];
		writeInt((int) crc.getValue(), ret, 0);
		return ret;
	}

	public static int[] resize(int[] a, int n) {
		return Arrays.copyOf(a, n);
	}

	public static byte[] resize(byte[] a, int n) {
		return Arrays.copyOf(a, n);
	}

	// ---- contact list order ----

	/**
	 * True when a sorts after b. Order 0 puts online contacts (state above 0) before offline
	 * ones and then sorts by name; any other order sorts by name only. Names compare without case.
	 */
	public static boolean sortsAfter(vCard a, vCard b, int by) {
		if (by == 0) {
			boolean aon = a.getstate() > 0, bon = b.getstate() > 0;
			if (aon != bon) {
				return bon;
			}
		}
		return b.getname().compareToIgnoreCase(a.getname()) < 0;
	}

	/**
	 * Inserts v into the sorted all[lo..hi] before the first card that sorts after it.
	 */
	public static void bsort(int lo, int hi, vCard v, int by, Vector<vCard> all) {
		while (lo < hi) {
			int mid = (lo + hi) / 2;
			if (sortsAfter(all.elementAt(mid), v, by)) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		all.insertElementAt(v, lo);
	}

	/**
	 * Equality of two card fields; with emptyIsNull a missing field equals an empty string.
	 */
	public static boolean same(Object a, Object b, boolean emptyIsNull) {
		if (emptyIsNull) {
			if ("".equals(a)) a = null;
			if ("".equals(b)) b = null;
		}
		return a == null ? b == null : a.equals(b);
	}

	public static <K, V> HashMap<K, V> copy(HashMap<K, V> m) {
		return new HashMap<K, V>(m);
	}
}
