package com.welvitro.util;

import java.io.File;

/**
 * Arithmetic on file paths.
 */
public class FileMath {

	/** The path of file relative to base, or file's absolute path when it is not under base. */
	public static File getRelativeFile(File base, File file) {
		return new File(PathUtils.getRelativePath(base, file));
	}
}
