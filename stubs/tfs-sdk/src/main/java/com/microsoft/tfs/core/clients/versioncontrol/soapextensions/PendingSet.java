/*
 * Stand-in for a class of the TFS SDK for Java, written for this library's tests; it is not the
 * SDK.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/**
 * The pending changes of one shelveset.
 */
public class PendingSet {
	private final PendingChange[] pendingChanges;

	public PendingSet(PendingChange[] pendingChanges) {
		this.pendingChanges = pendingChanges;
	}

	public PendingChange[] getPendingChanges() {
		return pendingChanges;
	}
}
