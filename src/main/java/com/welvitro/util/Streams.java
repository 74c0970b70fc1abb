package com.welvitro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stream and file reading helpers.
 */
public class Streams {

	/** The file's content, cut to at most maxContentSize bytes (none when negative). */
	public static byte[] readFile(File file, int maxContentSize, IProgressMonitor monitor) throws IOException {
		monitor.beginTask("Reading " + file.getName(), 1);
		try (InputStream in = new FileInputStream(file)) {
			byte[] content = new byte[(int) Math.max(0, Math.min(maxContentSize, file.length()))];
			int length = IOUtils.read(in, content);
			return length < content.length ? Arrays.copyOf(content, length) : content;
		}
		finally {
			monitor.done();
		}
	}
}
