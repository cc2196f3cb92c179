package com.obmetra.common;

/**
 * Holds a value that a callee may read and replace.
 */
public class Ptr<T> {
	public T value;

	public Ptr(T value) {
		this.value = value;
	}
}
