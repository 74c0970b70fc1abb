package com.welvitro.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Decodes program output whose lines may differ in encoding: each line is read as UTF-8 when it is
 * valid UTF-8, else in the platform charset.
 */
public class MultiEncodingReader extends Reader {
	private final InputStream in;
	private CharBuffer line = CharBuffer.allocate(0);

	public MultiEncodingReader(InputStream in) {
		this.in = new BufferedInputStream(in);
	}

	@Override
	public int read(char[] buf, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!line.hasRemaining() && !readLine()) {
			return -1;
		}
		int n = Math.min(len, line.remaining());
		line.get(buf, off, n);
		return n;
	}

	/** Decodes the next line of bytes, "\n" included; false at the end of input. */
	private boolean readLine() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bytes.write(b);
			if (b == '\n') {
				break;
			}
		}
		if (bytes.size() == 0) {
			return false;
		}
		ByteBuffer data = ByteBuffer.wrap(bytes.toByteArray());
		try {
			line = StandardCharsets.UTF_8.newDecoder().decode(data);
		}
		catch (CharacterCodingException e) {
			data.rewind();
			line = Charset.defaultCharset().decode(data);
		}
		return true;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
