/*
 * Represents the working-copy state of one file from a VaultChange and serves as both its version
 * and its commit info. Paths, checkout status and state come from the change, and content is read
 * from the local file. History is fetched once through VaultVersion.getHistory and cached. The
 * author is the configured user name and the date is the file's modification time.
 */
package com.welvitro.scm.impl.vault;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class VaultLocalVersion implements IScmVersion, IScmCommitInfo
{
	private VaultClientConfiguration clientConfig;
	private VaultChange change;
	/**
	 * Filled on first use by getVaultHistory and reused afterwards, whatever numVersions later
	 * calls ask for.
	 */
	private List<VaultVersion> history;
	private static final int MAX_VERSIONS = 5;

	public VaultLocalVersion(VaultClientConfiguration clientConfig, VaultChange change)
	{
		this.clientConfig = clientConfig;
		this.change = change;
	}

	/**
	 * Synchronized so concurrent callers trigger at most one fetch. The first caller's numVersions
	 * fixes the cache: after getSynchedVersion, a later getHistory(20) still returns the list
	 * built with 5.
	 */
	private synchronized List<VaultVersion> getVaultHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (history == null)
		{
			// states 4 and 8 have no server history to fetch
			if (getState() == 4 || getState() == 8)
			{
				history = new ArrayList<VaultVersion>();
			}
			else
			{
				history = VaultVersion.getHistory(clientConfig, getDepotPath(), change.getLocalPath(), -1, numVersions, monitor);
			}
		}
		return history;
	}

	public String getSynchedVersion(IProgressMonitor monitor) throws ScmCommunicationException
	{
		List<VaultVersion> versions = getVaultHistory(MAX_VERSIONS, monitor);
		if (versions.size() == 0) return null;
		// The first history entry is taken as the synced version; an empty history yields null.
		return versions.get(0).getVersion();
	}

	public boolean isCheckedOut()
	{
		return change.isCheckedOut();
	}
	
	public IScmClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	public boolean isLocalVersion() {
		return true;
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		File localPath = change.getLocalPath();
		// Returns null when the path is null, missing or a directory. Read errors are wrapped in
		// ScmCommunicationException.
		if (localPath != null && localPath.exists() && localPath.isFile())
		{
			try
			{
				return Streams.readFile(localPath, maxContentSize, monitor);
			}
			catch (IOException e)
			{
				throw new ScmCommunicationException(e);
			}
		}
		return null;
	}

	public String getDepotPath() {
		return change.getRepositoryPath();
	}

	public String getFullyQualifiedVersion() {
		return getVersion();
	}

	public List<? extends IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		return getVaultHistory(numVersions, monitor);
	}

	public File getLocalPath() {
		return change.getLocalPath();
	}

	public String getVersion() {
		return "local";
	}

	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return this;
	}

	public Integer getAtomicTransactionId()
	{
		return null; // no commit id for local versions
	}

	public String getAuthor() {
		return clientConfig.getUserName();
	}

	public String getComment() {
		return "locally-modified";
	}

	/**
	 * Uses the current time when the change has no local path. A path to a missing file gives
	 * lastModified 0, which is the epoch.
	 */
	public Date getDate() {
		return change.getLocalPath() == null ? new Date() : new Date(change.getLocalPath().lastModified());
	}

	public int getState() {
		return change.getState();
	}
}
