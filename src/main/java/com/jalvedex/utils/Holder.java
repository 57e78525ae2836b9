package com.jalvedex.utils;

/**
 * A mutable box, used to hand a value back through a parameter.
 */
public class Holder<T> {
	public T value;

	public Holder(T value) {
		this.value = value;
	}
}
