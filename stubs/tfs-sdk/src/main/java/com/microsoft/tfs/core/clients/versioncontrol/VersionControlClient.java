/*
 * Stand-in for a class of the TFS SDK for Java, written for this library's tests; it is not the
 * SDK. Shelved files are read from the data folder of the tf stand-in, at
 * shelved/OWNER/NAME/<server path after "$/">.
 */
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingChange;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingSet;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VersionControlClient {
	private final File dataFolder;

	public VersionControlClient(File dataFolder) {
		this.dataFolder = dataFolder;
	}

	/**
	 * Gives one pending set holding the shelved files of the owner's shelveset, or none when the
	 * owner has no such shelveset. The item specs, download flag and property filters are not
	 * used.
	 */
	public PendingSet[] queryShelvedChanges(String shelvesetName, String shelvesetOwner, ItemSpec[] itemSpecs,
			boolean includeDownloadInfo, String[] itemPropertyFilters) {
		File shelveset = new File(new File(new File(dataFolder, "shelved"), shelvesetOwner), shelvesetName);
		if (!shelveset.isDirectory()) {
			return new PendingSet[0];
		}
		List<PendingChange> changes = new ArrayList<PendingChange>();
		addChanges(shelveset, "$", changes);
		return new PendingSet[] { new PendingSet(changes.toArray(new PendingChange[changes.size()])) };
	}

	private static void addChanges(File folder, String serverFolder, List<PendingChange> changes) {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			String serverItem = serverFolder + "/" + file.getName();
			if (file.isDirectory()) {
				addChanges(file, serverItem, changes);
			} else {
				changes.add(new PendingChange(serverItem, file));
			}
		}
	}
}
