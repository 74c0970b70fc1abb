/*
 * Wraps one Vault history item as an IScmVersion bound to a repository path, a client
 * configuration and an optional local file. The static getHistory fetches items through
 * VaultCommands.listHistory and wraps each one; the instance getHistory starts from this version's
 * own number. Content is retrieved by downloading the version into a fresh temp directory, reading
 * the file, and deleting both afterwards. Commit info and the version number both come from a
 * VaultSbHistoryItem built once at construction.
 */
package com.welvitro.scm.impl.vault;

import VaultLib.VaultHistoryItem;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Wrapper around a Vault HistoryItem
 *
 */
public class VaultVersion implements IScmVersion {
	private final VaultClientConfiguration clientConfig;
	private final String repositoryPath;
	private final File localPath;
	/**
	 * Created in the constructor and returned directly as commit info, so getCommitInfo makes no
	 * server call.
	 */
	private final VaultSbHistoryItem info;

	public VaultVersion(VaultClientConfiguration clientConfig, String repositoryPath, File localPath, VaultHistoryItem vaultHistoryItem) {
		this.clientConfig = clientConfig;
		this.repositoryPath = repositoryPath;
		this.localPath = localPath;
		this.info = new VaultSbHistoryItem(vaultHistoryItem);
	}

	public static List<IScmVersion> getHistory(VaultClientConfiguration clientConfig, String repositoryPath, File localPath, long startVersion, int numVersions,
			IProgressMonitor monitor) throws ScmCommunicationException {
		// Each returned item becomes one version, in the order listHistory returns them.
		VaultHistoryItem[] items = VaultCommands.listHistory(clientConfig.getConnection(), repositoryPath, startVersion, numVersions, true, monitor);
		List<IScmVersion> versions = new ArrayList<IScmVersion>();
		for (VaultHistoryItem item : items) {
			versions.add(new VaultVersion(clientConfig, repositoryPath, localPath, item));
		}

		// Each toString walks the fields by reflection, so this work is done only when debug
		// logging is enabled.
		if (ScmUtils.getLog().isDebugEnabled()) {
			ScmUtils.getLog().debug("Found version history starting with version " + startVersion + ":");
			for (IScmVersion version : versions) {
				ScmUtils.getLog().debug(version.toString());
			}

		}
		return versions;
	}

	@Override
	public VaultClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	@Override
	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		return info;
	}

	@Override
	public boolean isLocalVersion() {
		return false;
	}

	@Override
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// Of the 100 units, 50 go to the fetch, 40 to the read and 10 after cleanup.
		monitor.beginTask("Getting version content from Vault", 100);
		byte[] content = null;
		try {
			File tempDir = null;
			File tempFile = null;
			try {
				tempDir = PathUtils.createTempDir("vaultdata", null, null);

				// Fetch the version into the temp dir so the output location is known
				tempFile = VaultCommands.getVersion(clientConfig.getConnection(), repositoryPath, info.getVersion(), tempDir.getAbsolutePath(), false,
						new SubProgressMonitor(monitor, 50));
				// maxContentSize is passed straight to Streams.readFile, which decides how the
				// limit applies.
				content = Streams.readFile(tempFile, maxContentSize, new SubProgressMonitor(monitor, 40));

			} finally {
				// The finally block runs even when the fetch or read throws. The file is deleted
				// before the directory because File.delete removes only an empty directory, and
				// the results of both deletes are ignored.
				if (tempFile != null) {
					tempFile.delete(); // clean up file
				}
				if (tempDir != null) {
					tempDir.delete(); // clean up dir
				}
			}
			monitor.worked(10);

		} catch (IOException e) {
			// Failures in temp directory creation, fetch or read surface as
			// ScmCommunicationException; monitor.done() is then skipped.
			throw new ScmCommunicationException(e);
		}
		monitor.done();
		return content;
	}

	@Override
	public String getDepotPath() {
		return repositoryPath;
	}

	@Override
	public String getFullyQualifiedVersion() {
		// There is no separate qualified form, so this is the same version-number string.
		return getVersion();
	}

	@Override
	public List<IScmVersion> getHistory(
			int numVersions, IProgressMonitor monitor)
					throws ScmCommunicationException {
		// The history starts from this version's own number.
		return getHistory(clientConfig, repositoryPath, localPath, info.getVersion(), numVersions, monitor);
	}

	@Override
	public File getLocalPath() {
		return localPath;
	}

	@Override
	public String getVersion() {
		return Long.toString(info.getVersion());
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
