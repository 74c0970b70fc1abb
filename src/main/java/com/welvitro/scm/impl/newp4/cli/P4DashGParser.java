/*
 * Decodes the binary record stream of `p4 -G` into a list of string maps. parse reads one type
 * byte at a time and feeds MapBuilder, which opens a map on '{', fills it with alternating key and
 * value strings, and closes it on '0'. Integers are stored as decimal strings. When the stream
 * ends, the builder must hold no open map and no pending key. By default, any record whose "code"
 * is "error" becomes an exception.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class P4DashGParser {
	private static final Log LOG = LogFactory.getLog(P4DashGParser.class);
	private final int maxStringLen;
	
	/**
	 * Returns the toString of the first map whose "code" is "error", or null if there is none. It
	 * pairs with parse(in, false), which leaves error records in the list.
	 */
	public static String getFirstErrorMessage(List<Map<String, String>> maps) {
		for (Map<String,String> map : maps) {
			if (map.get("code").equals("error")) {
				return map.toString();
			}
		}
		return null;
	}

	private static class MapBuilder {
		public List<Map<String,String>> maps = Lists.newArrayList();
		private Map<String,String> current = null;
		private String key = null;

		public boolean ready() {
			return key == null && current == null;
		}

		public void typeDict() throws ScmCommunicationException {
			if (current != null) {
				throw new ScmCommunicationException("New dictionary encountered before previous one closed");
			}
			maps.add(current = Maps.newHashMap());
		}

		/**
		 * Strings take turns as key and value. The first is held as the pending key; the next is
		 * stored under it in the open map and clears it. So key, value, key, value yields two
		 * entries.
		 */
		public void typeStr(String s) {
			if (key == null) {
				key = s;
			} else {
				current.put(key,s);
				key = null;
			}
		}

		/**
		 * Closes the open map. A key that is still pending is not cleared, so ready stays false
		 * and parse reports an unexpected end.
		 */
		public void typeNull() {
			current = null;
		}

		public void typeInt(int num) {
			typeStr(String.valueOf(num));
		}
	}

	public P4DashGParser() {
		// 32 * 1024 = 32768 bytes per string.
		this(32 * 1024);
	}

	public P4DashGParser(int maxStringLen) {
		this.maxStringLen = maxStringLen;
	}

	public List<Map<String,String>> parse(InputStream in) throws ScmCommunicationException, IOException {
		return parse(in, true);
	}

	/**
	 * With failOnError false, "error" records are returned like any other, for the caller to check.
	 */
	public List<Map<String,String>> parse(InputStream in, boolean failOnError) throws ScmCommunicationException, IOException {
		MapBuilder mb = new MapBuilder();
		int val;
		while ((val = in.read()) != -1) {
			switch (val) {
			case '{': mb.typeDict(); break;
			case '0': mb.typeNull(); break;
			case 's': mb.typeStr(readStr(in)); break;
			case 'i': mb.typeInt(readInt(in)); break;
			default:
				throw new ScmCommunicationException("Unexpected type indicator '" + (char) val + "' + (" + val + ")");
			}
		}
		// An empty stream yields an empty list. A stream cut off mid-record leaves a map open or a
		// key pending and ends up here.
		if (!mb.ready()) {
			throw new ScmCommunicationException("Unexpected end of output");
		}
		LOG.debug(mb.maps);
		// With failOnError, one "error" record fails the whole parse, even when the other records
		// are valid.
		if (failOnError) {
			checkErrors(mb.maps);
		}
		return mb.maps;
	}

    private void checkErrors(List<Map<String, String>> maps) throws ScmCommunicationException {
        for (Map<String, String> map : maps) {
            if ("error".equals(map.get("code"))) {
                String generic = map.get("generic");
                String data = map.get("data");
                String severity = map.get("severity");

                throw new ScmCommunicationException(String.format("Error from Perforce: {code=\"error\", data=\"%s\", severity=\"%s\", generic=\"%s\"}", data, severity, generic));
            }
        }
    }

    private String readStr(InputStream in) throws ScmCommunicationException, IOException {
		int len = readInt(in);
		long toSkip = 0;
		// Over-long strings are truncated, not rejected, and the rest is skipped so the stream
		// stays aligned on the next type byte. With the default limit, len 40000 reads 32768 bytes
		// and skips 7232.
		if (len > maxStringLen) {
			toSkip = len - maxStringLen;
			len = maxStringLen;
		}
		byte[] content = readExactly(in, len);
		skipExactly(toSkip, in);
		// The bytes are decoded with the platform default charset.
		return new String(content);
	}

	private void skipExactly(long toSkip, InputStream in)
			throws ScmCommunicationException, IOException {
		int retries = 5;
		// InputStream.skip may skip fewer bytes than asked, so up to five attempts are made before
		// giving up.
		while (retries-- > 0  && toSkip > 0) {
			long skipped = in.skip(toSkip);
			toSkip -= skipped;
		}
		if (toSkip > 0) {
			throw new IOException("Failed to skip forward in stream");
		}
	}

	private int readInt(InputStream in) throws IOException {
		int b1 = readByteOrEOF(in);
		int b2 = readByteOrEOF(in);
		int b3 = readByteOrEOF(in);
		int b4 = readByteOrEOF(in);
		// Reads four bytes, least significant first: 05 00 00 00 gives 5, and 00 80 00 00 gives
		// 32768.
		return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	}

	public int readByteOrEOF(InputStream in) throws IOException {
		int val = in.read();
		if (val == -1) throw new EOFException("Unexpected end of file");
		return val;
	}

	private byte[] readExactly(InputStream in, int len) throws IOException {
		byte[] data = new byte[len];
		int off = 0;
		// read may return fewer bytes than requested, so the loop continues until len bytes are
		// filled or EOF throws.
		while (len > 0) {
			int read = in.read(data, off, len);

			if (read == -1) {
				throw new EOFException("Unexpected end of file");
			}
			off += read;
			len -= read;
		}
		return data;
	}
}
