/*
 * Describes a game cache request by key and local size; hash and isEqual use only the key, so
 * localSize never affects them.
 */
package com.jalvedex.game;

public class PPYGameCacheRequest {
	public String key;
	public int localSize;

	public PPYGameCacheRequest(String key, int localSize) {
		this.key = key;
		this.localSize = localSize;
	}

	public int hash() {
		return key.hashCode();
	}

	public boolean isEqual(Object o) {
		return this == o ? true : o instanceof PPYGameCacheRequest ?  (
			(PPYGameCacheRequest)o).key.equals(key) : false;
	}
}
