package com.welvitro.io;

import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes each value as one line and flushes it, so the text reaches the reader at once.
 */
public class LineWriter implements ITypedOutputStream<String> {
	private final Writer writer;
	private final String lineEnd;

	public LineWriter(Writer writer, String lineEnd) {
		this.writer = writer;
		this.lineEnd = lineEnd;
	}

	public void write(String line) throws IOException {
		writer.write(line + lineEnd);
		writer.flush();
	}
}
