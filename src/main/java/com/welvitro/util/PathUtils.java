package com.welvitro.util;

import com.welvitro.collections.Pair;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Path helpers. The String forms take both '/' and '\\' as separators.
 */
public class PathUtils {
	private static final Pattern CYGWIN_PATH = Pattern.compile("/cygdrive/([a-zA-Z])(/.*)?");
	private static final Pattern WINDOWS_DRIVE = Pattern.compile("([a-zA-Z]:).*", Pattern.DOTALL);

	/** The canonical path, or the absolute path when it cannot be resolved. */
	public static String canonicalize(File file) {
		try {
			return file.getCanonicalPath();
		}
		catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	/** "/cygdrive/c/x/y" becomes "C:\x\y"; any other path is returned unchanged. */
	public static String convertCygwinToWindowsPath(String path) {
		Matcher m = CYGWIN_PATH.matcher(path);
		if (!m.matches()) {
			return path;
		}
		return m.group(1).toUpperCase() + ":" + StringUtils.defaultIfEmpty(m.group(2), "/").replace('/', '\\');
	}

	/** A new empty file in the temporary directory. */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}

	/** The current directory of the process. */
	public static File getDefaultWorkingDirectory() {
		return new File(System.getProperty("user.dir"));
	}

	/** The last segment of the path. */
	public static String getFileName(String path) {
		return path.substring(lastIndexOfPathSeparator(path) + 1);
	}

	/** The path without its last segment ("/main/int/5" gives "/main/int"), or null when it has one segment. */
	public static String getParentPath(String path) {
		int i = lastIndexOfPathSeparator(path);
		return i < 0 ? null : path.substring(0, i);
	}

	/** The parent path (as {@link #getParentPath}) and the last segment. */
	public static Pair<String, String> splitParent(String path) {
		return new Pair<String, String>(getParentPath(path), getFileName(path));
	}

	/** The index of the last '/' or '\\', or -1. */
	public static int lastIndexOfPathSeparator(String path) {
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	/** The path with "." and ".." segments resolved; unchanged when ".." climbs above its start. */
	public static String resolvePathDots(String path) {
		String resolved = FilenameUtils.normalizeNoEndSeparator(path);
		return resolved == null ? path : resolved;
	}

	/** The drive ("C:") the path starts with, or null. */
	public static String getWindowsDrive(String path) {
		Matcher m = WINDOWS_DRIVE.matcher(path);
		return m.matches() ? m.group(1) : null;
	}

	/** The two paths joined with one separator between them. */
	public static String joinPaths(String first, String second, char separator) {
		return StringUtils.stripEnd(first, "/\\") + separator + StringUtils.stripStart(second, "/\\");
	}

	/** True when child lies under parent, or equals it and inclusive is true; both are made absolute. */
	public static boolean isParentPath(File parent, File child, boolean inclusive) {
		String p = StringUtils.stripEnd(parent.getAbsolutePath(), File.separator);
		String c = child.getAbsolutePath();
		return c.startsWith(p + File.separator) || inclusive && StringUtils.stripEnd(c, File.separator).equals(p);
	}

	/** True when child lies under or equals parent, with the drive letters compared ignoring case. */
	public static boolean isParentPathIgnoreDriveCase(String parent, String child) {
		String p = StringUtils.stripEnd(upperCaseDrive(parent).replace('\\', '/'), "/");
		String c = StringUtils.stripEnd(upperCaseDrive(child).replace('\\', '/'), "/");
		return c.equals(p) || c.startsWith(p + "/");
	}

	private static String upperCaseDrive(String path) {
		String drive = getWindowsDrive(path);
		return drive == null ? path : drive.toUpperCase() + path.substring(2);
	}

	/** The path of file relative to base, or file's absolute path when it is not under base. */
	public static String getRelativePath(File base, File file) {
		return getRelativePath(base.getAbsolutePath(), file.getAbsolutePath());
	}

	/** The path relative to base ("" when equal), or path unchanged when it is not under base. */
	public static String getRelativePath(String base, String path) {
		String b = StringUtils.stripEnd(base, File.separator);
		if (StringUtils.stripEnd(path, File.separator).equals(b)) {
			return "";
		}
		return path.startsWith(b + File.separator) ? path.substring(b.length() + 1) : path;
	}
}
