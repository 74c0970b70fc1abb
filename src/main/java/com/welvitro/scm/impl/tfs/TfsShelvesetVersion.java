/*
 * Represents one file inside a shelveset. Author, comment and version come from the owning
 * shelveset, while date, state, path and directory flag come from the item's TfsStatus. Content is
 * fetched from the server on each request using the depot path and shelveset id. History starts
 * with this pending version and appends the item's server history.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TfsShelvesetVersion implements IScmCommitInfo, IScmVersion {
	private final TfsClientConfiguration clientConfig;
	private final TfsShelveset shelveset;
	private final TfsStatus status;

	public String getAtomicTransactionId() {
		return null;
	}

	public String getAuthor() {
		return shelveset.getAuthor();
	}

	public String getComment() {
		return shelveset.getComment();
	}

	public Date getDate() {
		// The date is the item's own status date, not the shelveset's date.
		return status.getDate();
	}

	public State getState() {
		return status.getState();
	}

	public IScmClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		return this;
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// Each call goes to the server, and the result is cut to maxContentSize by
		// ScmUtils.truncateIfNeeded.
		byte[] content = TfsCore.getShelvesetContent(clientConfig, getDepotPath(), shelveset.getId(), monitor);
		return ScmUtils.truncateIfNeeded(maxContentSize, content);
	}

	public String getDepotPath() {
		return status.getServerPath().getPath();
	}

	/**
	 * Every file in the same shelveset reports the same version string, the shelveset id.
	 */
	public String getFullyQualifiedVersion() {
		return shelveset.getId();
	}

	public String getVersion() {
		return shelveset.getId();
	}

	/**
	 * This version always comes first and at most numVersions - 1 server versions follow; for
	 * example, numVersions 5 asks the server for 4.
	 */
	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		List<IScmVersion> history = new ArrayList<IScmVersion>();
		history.add(this);
		// Items whose state is ADDING skip the server query, so their history holds only this
		// version.
		if (getState() != State.ADDING) {
			TfsServerPath serverPath = status.getHistoryServerPath();
			// getHistoryServerPath may return null, in which case only this version is returned.
			if (serverPath != null) {
				List<IScmVersion> serverHistory = TfsScmVersion.getHistory(clientConfig, serverPath, numVersions - 1, monitor);
				if (serverHistory.size() > 0) {
					history.addAll(serverHistory);
				}
			}
		}
		return history;
	}

	public File getLocalPath() {
		return null;
	}

	public boolean isLocalVersion() {
		return true;
	}

	public boolean isDirectory() {
		return status.isDirectory();
	}

	public TfsShelvesetVersion(TfsShelveset shelveset, TfsStatus status) {
		// The configuration is taken from the shelveset, so content and history queries use the
		// same connection as the status query.
		this.clientConfig = shelveset.getClientConfiguration();
		this.shelveset = shelveset;
		this.status = status;
	}
}
