/*
 * Stand-in for a class of the TFS SDK for Java, written for this library's tests; it is not the
 * SDK. A collection is served from the data folder of the tf stand-in (stubs/tf/tf): its URL is
 * that folder's file: URI.
 */
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.httpclient.Credentials;

import java.io.File;
import java.net.URI;

public class TFSTeamProjectCollection {
	private final File dataFolder;

	/**
	 * @throws IllegalArgumentException when the URL is not a file: URI of a folder
	 */
	public TFSTeamProjectCollection(URI serverURI, Credentials credentials) {
		dataFolder = new File(serverURI);
		if (!dataFolder.isDirectory()) {
			throw new IllegalArgumentException("No team project collection at " + serverURI);
		}
	}

	public VersionControlClient getVersionControlClient() {
		return new VersionControlClient(dataFolder);
	}
}
