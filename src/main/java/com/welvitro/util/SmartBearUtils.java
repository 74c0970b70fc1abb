package com.welvitro.util;

import java.io.File;
import java.util.Iterator;

/**
 * Helpers shared across the client.
 */
public class SmartBearUtils {

	/** The install directory, from the install4j.appDir system property, or null when not set. */
	public static File getCollabInstallDir() {
		String dir = System.getProperty("install4j.appDir");
		return dir == null ? null : new File(dir);
	}

	/** The first element, or null when there is none or the argument is null. */
	public static <T> T getFirstObject(Iterable<T> items) {
		return items == null ? null : getFirstObject(items.iterator());
	}

	/** The next element, which is consumed, or null when there is none or the argument is null. */
	public static <T> T getFirstObject(Iterator<T> items) {
		return items != null && items.hasNext() ? items.next() : null;
	}
}
