package com.welvitro.collections;

/**
 * A fixed list of values, such as a (server path, version) pair or the labels for one.
 */
public class Tuple<T> {
	private final T[] values;

	@SafeVarargs
	public Tuple(T... values) {
		this.values = values;
	}

	public T get(int index) {
		return values[index];
	}
}
