/*
 * Presents one file from a Mercurial status entry as a local checkout. The absolute path is
 * resolved once, at construction, through the client configuration. The base version is computed
 * on first request, from the parent revision of the file or of its previous path, and cached for
 * later calls.
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class MercurialCheckout implements IScmLocalCheckout {
	private final MercurialCommandStatus.StatusEntry statusEntry;
	private final MercurialClientConfiguration config;
	private final File file;
	/**
	 * Stays null until getBaseVersion first runs; after that the same object is returned without
	 * querying the repository again.
	 */
	private MercurialVersion baseVersion;

	public MercurialCheckout(MercurialCommandStatus.StatusEntry statusEntry, MercurialClientConfiguration config) {
		this.statusEntry = statusEntry;
		this.config = config;
		this.file = config.absoluteFileInRepo(statusEntry.filename);
	}

	@Override
	public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		if (null == baseVersion) {
			// base is the parent revision of the file, or of its previous path if it was moved
			File predecessor = StringUtils.isBlank(statusEntry.previous) ? file
					: config.absoluteFileInRepo(statusEntry.previous);
			String revision = config.getParentRevision(predecessor, monitor);
			baseVersion = new MercurialVersion(predecessor, config, revision);
		}
		return baseVersion;
	}

	@Override
	public IScmClientConfiguration getClientConfiguration() {
		return config;
	}

	@Override
	public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
		String repoPart = config.getRepoRoot();
		// Rebuilds the absolute path from the repository root plus the file's path relative to
		// that root.
		String relativePart = PathUtils.getRelativePath(repoPart, file.getAbsolutePath());
		File full = new File(repoPart, relativePart);
		return full.getAbsolutePath();
	}

	@Override
	public File getLocalPath() {
		return file;
	}

	@Override
	public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
		// No local version name is provided for Mercurial checkouts.
		return null;
	}

	@Override
	public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
		return statusEntry.state;
	}

	@Override
	public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
		// Every status entry is treated as locally modified.
		return true;
	}

	@Override
	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// Reads the file from disk, limited by maxContentSize.
		return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
	}
}
