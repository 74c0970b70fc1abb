package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.io.InputStream;

/**
 * A few common utility methods for implementations that use {@link IScmTextCmd} and
 * related classes.
 *
 */
public class ScmCmds {

	/**
	 * Reads from the given stream. If the first read returns null this method returns
	 * immediately; otherwise it throws an {@link ScmCommunicationException} whose message
	 * contains the first few lines of the stream.
	 * 
	 * <p>A typical use is in {@link IScmTextCmd#handleStdErr(ITypedInputStream)} of commands
	 * for which any output to stderr is an error.
	 *  
	 * @param stream
	 * @throws IOException
	 * @throws ScmCommunicationException if there was non-empty input found.
	 */
	public static void throwIfNotEmpty(ITypedInputStream<String> stream) throws IOException, ScmCommunicationException {
				// A null first read means stderr was empty, and the method returns without
				// throwing.
				String line = stream.read();
		if(line == null) {
			return;
		}
		StringBuilder head = new StringBuilder(300).append(line);
		// The decrement is tested before reading, so at most 9 more lines are read and the message
		// holds at most 10 lines. For example, 25 lines of output report lines 1 to 10, and line
		// 11 is never consumed.
		for(int maxLines = 9; maxLines-->0 && (line = stream.read()) != null; ) {
			head.append('\n').append(line);
		}
		throw new ScmCommunicationException(
			"Unexpected output on stderr starting with:\n" +
			head);
	}

	/**
	 * Throws an {@link ScmCommunicationException} holding a hex dump of the first bytes
	 * of the given stream if the stream is not empty.
	 */
	public static void throwIfNotEmpty(InputStream stream) throws IOException, ScmCommunicationException {
			byte[] buf = new byte[1024];
		// One read fills at most 1024 bytes and may return fewer even when more follow. A return
		// of -1 means the stream was empty.
		int len = stream.read(buf);
		if(len == -1) {
			return;
		}
		// Trimming to len keeps unfilled zero bytes out of the dump. For example, 40 bytes read
		// give a 40-byte array.
		if(len < buf.length) {
			byte[] chomped = new byte[len];
			System.arraycopy(buf,0,chomped,0,len);
			buf = chomped;
		}
		throw new ScmCommunicationException(
				"Unexpected output on stderr starting with:\n" +
				Hashing.getHexFromBytes(
					buf,
					"\n",
					16
		));		
	}
	
	/**
	 * Just throws an {@link ScmCommunicationException} if the given exit code is not zero.
	 * @param exitCode
	 * @throws ScmCommunicationException if the given exit code is not zero
	 */
	public static void throwIfNonZeroExitCode(int exitCode) throws ScmCommunicationException {
		if(exitCode != 0) {
			throw new ScmCommunicationException("Unexpected non-zero exit code: " + exitCode);
		}
	}
}
