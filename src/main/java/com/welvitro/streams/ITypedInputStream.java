package com.welvitro.streams;

import java.io.IOException;

/**
 * A stream of values rather than bytes.
 */
public interface ITypedInputStream<T> {
	/** The next value, or null at the end. */
	T read() throws IOException;
}
