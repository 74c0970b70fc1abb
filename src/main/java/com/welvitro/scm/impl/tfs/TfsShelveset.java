/*
 * Models a TFS shelveset as both its commit info and its changelist. Owner, date, comment and id
 * are fixed at construction. getVersions runs a status query for the shelveset's items, skips
 * directories, and wraps each remaining item in a TfsShelvesetVersion that points back here. Those
 * versions read author and comment from this object and use getClientConfiguration and getId to
 * fetch their content. The shelveset always reports itself as pending, non-atomic and controlled.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TfsShelveset implements IScmCommitInfo, IScmChangelist {
	private final TfsClientConfiguration clientConfig;
	private final String id;
	private final String owner;
	private final Date date;
	private final String comment;

	public State getState() {
		return IScmCommitInfo.State.CONTROLLED;
	}

	public String getAuthor() {
		return owner;
	}

	public Date getDate() {
		return date;
	}

	public String getComment() {
		return comment;
	}

	public String getAtomicTransactionId() {
		return null;
	}

	public TfsClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public IScmCommitInfo getCommitInfo() {
		return this;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns null rather than an empty list, so callers must check for null.
	 */
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
		// Each call runs the status query again; nothing is cached between calls.
		List<TfsStatus> statusItems = TfsCommandStatus.getShelvesetItems(clientConfig, id, monitor);

		// The capacity counts directory items too, so it can exceed the final size.
		List<IScmVersion> versions = new ArrayList<IScmVersion>(statusItems.size());
		for (TfsStatus statusItem : statusItems) {
			// An item counts as a directory when its file type is null.
			if (statusItem.isDirectory()) {
				continue;
			}
			versions.add(new TfsShelvesetVersion(this, statusItem));
		}
		return versions;
	}

	public boolean isAtomic() {
		return false;
	}

	public boolean isPending() {
		return true;
	}

	/**
	 * Both names pass through ScmUtils.stripDomainFromUsername before a case-insensitive compare,
	 * and two null names count as equal.
	 */
	boolean isAuthor(String user) {
		return StringUtils.equalsIgnoreCase(ScmUtils.stripDomainFromUsername(owner), ScmUtils.stripDomainFromUsername(user));
	}

	public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {
		// Access control not supported for Shelvesets
	}

	/**
	 * Throws ClassCastException for any other type, and ids sort as strings, so "10" comes before
	 * "9".
	 */
	public int compareTo(Object o) {
		return getId().compareTo(((TfsShelveset) o).getId());
	}

	public TfsShelveset(TfsClientConfiguration clientConfig, String id, String owner, Date date, String comment) {
		this.clientConfig = clientConfig;
		this.id = id;
		this.owner = owner;
		this.date = date;
		// A null comment is stored as an empty string, so getComment never returns null.
		this.comment = StringUtils.defaultString(comment);
	}
}
