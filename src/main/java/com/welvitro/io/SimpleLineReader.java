package com.welvitro.io;

import com.welvitro.streams.ITypedInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads text one line at a time. A line ends at "\n", "\r" or "\r\n".
 */
public class SimpleLineReader implements ITypedInputStream<String> {
	private BufferedReader reader;
	private final boolean keepLineEnds;
	private final boolean closeAtEnd;

	/**
	 * @param keepLineEnds true to return each line with its terminator
	 * @param closeAtEnd true to close the reader once the end is reached
	 */
	public SimpleLineReader(Reader reader, boolean keepLineEnds, boolean closeAtEnd) {
		this.reader = new BufferedReader(reader);
		this.keepLineEnds = keepLineEnds;
		this.closeAtEnd = closeAtEnd;
	}

	/** The next line, or null at the end (also on every later call). */
	public String read() throws IOException {
		if (reader == null) {
			return null;
		}
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = reader.read()) != -1) {
			if (c == '\n' || c == '\r') {
				String end = String.valueOf((char) c);
				reader.mark(1);
				if (c == '\r' && reader.read() == '\n') {
					end = "\r\n";
				}
				else {
					reader.reset();
				}
				return keepLineEnds ? line.append(end).toString() : line.toString();
			}
			line.append((char) c);
		}
		if (closeAtEnd) {
			reader.close();
			reader = null;
		}
		return line.length() == 0 ? null : line.toString();
	}
}
