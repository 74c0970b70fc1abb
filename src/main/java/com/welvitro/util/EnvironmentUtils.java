package com.welvitro.util;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang.SystemUtils;

/**
 * Environment variables and program lookup.
 */
public class EnvironmentUtils {

	/** The variable's value; when unset, the value of its upper-case name, as set on Unix. */
	public static String getEnv(String name) {
		String value = System.getenv(name);
		return value != null ? value : System.getenv(name.toUpperCase(Locale.ROOT));
	}

	/** The program found on the PATH, or null. */
	public static File resolvePath(String exe) {
		String path = System.getenv("PATH");
		return path == null ? null : resolvePath(exe, path.split(File.pathSeparator));
	}

	/** The program found in the first of the directories that holds it (also as exe.exe on Windows), or null. */
	public static File resolvePath(String exe, String[] dirs) {
		for (String dir : dirs) {
			for (String name : SystemUtils.IS_OS_WINDOWS ? new String[] { exe, exe + ".exe" } : new String[] { exe }) {
				File file = new File(dir, name);
				if (file.isFile() && file.canExecute()) {
					return file;
				}
			}
		}
		return null;
	}
}
