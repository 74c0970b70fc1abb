/*
 * Stand-in for a class of the TFS SDK for Java, written for this library's tests; it is not the
 * SDK. A shelved change is a file in the tf stand-in's data folder.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class PendingChange {
	private final String serverItem;
	private final File shelvedFile;

	public PendingChange(String serverItem, File shelvedFile) {
		this.serverItem = serverItem;
		this.shelvedFile = shelvedFile;
	}

	public String getServerItem() {
		return serverItem;
	}

	/**
	 * Copies the shelved content to a file of the given name in a new temporary folder.
	 */
	public File downloadShelvedFileToTempLocation(VersionControlClient client, String fileName) {
		try {
			File target = new File(Files.createTempDirectory("shelved").toFile(), fileName);
			Files.copy(shelvedFile.toPath(), target.toPath());
			return target;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
