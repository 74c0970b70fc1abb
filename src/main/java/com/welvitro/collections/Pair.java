package com.welvitro.collections;

/**
 * Two values held together; getKey/getValue name the same values as getA/getB.
 */
public class Pair<A, B> {
	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	public A getKey() {
		return a;
	}

	public B getValue() {
		return b;
	}
}
