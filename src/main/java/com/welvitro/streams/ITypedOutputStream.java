package com.welvitro.streams;

import java.io.IOException;

/**
 * A sink of values rather than bytes.
 */
public interface ITypedOutputStream<T> {
	void write(T value) throws IOException;
}
