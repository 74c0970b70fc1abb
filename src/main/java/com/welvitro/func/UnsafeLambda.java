package com.welvitro.func;

/**
 * A function of one argument that may throw a checked exception.
 */
public interface UnsafeLambda<R, A, E extends Exception> {
	R f(A arg) throws E;
}
