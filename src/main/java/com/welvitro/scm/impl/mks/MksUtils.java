package com.welvitro.scm.impl.mks;

import java.io.File;

/**
 * Static helpers only. The constructor throws, so even reflective instantiation fails.
 */
public final class MksUtils {
	private MksUtils() {
		throw new AssertionError();
	}

	// By default File.getParent() returns a null if the file was created with a relative path without any parent Dir
	// This means that a call to getAbsoluteFile is needed to get the real parent path for the File
	public static String getAbsoluteParentPath(File file) {
		return file.getAbsoluteFile().getParent();
	}
}
