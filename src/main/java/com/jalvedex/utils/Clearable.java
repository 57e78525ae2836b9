package com.jalvedex.utils;

/**
 * Something that can drop what it holds.
 */
public interface Clearable {
	public void clear();
}
