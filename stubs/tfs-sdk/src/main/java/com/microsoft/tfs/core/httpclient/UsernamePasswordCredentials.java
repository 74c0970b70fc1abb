/*
 * Stand-in for a class of the TFS SDK for Java, written for this library's tests; it is not the
 * SDK.
 */
package com.microsoft.tfs.core.httpclient;

/**
 * A user name with its password.
 */
public class UsernamePasswordCredentials extends Credentials {
	private final String username;
	private final String password;

	public UsernamePasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
