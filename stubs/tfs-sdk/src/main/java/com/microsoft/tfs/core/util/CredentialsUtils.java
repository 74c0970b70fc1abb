/*
 * Stand-in for a class of the TFS SDK for Java, written for this library's tests; it is not the
 * SDK.
 */
package com.microsoft.tfs.core.util;

public final class CredentialsUtils {
	private CredentialsUtils() {
	}

	/**
	 * The stand-in's collections are local folders that ask for no login, so the default
	 * credentials always do.
	 */
	public static boolean supportsDefaultCredentials() {
		return true;
	}
}
