package com.welvitro.scm.impl.filebased;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmLocalCheckoutFile;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Client configuration over a "before" and an "after" file or folder. Subclasses find the
 * changed files and their states as {@link FileSpec}s, keyed by their path in the after tree;
 * this class turns them into local checkouts whose local content is the after file and whose
 * base version is the matching before file.
 */
public abstract class FileBasedConfiguration implements IScmClientConfiguration
{
	protected static final FileSpec[] NO_FILES = new FileSpec[0];

	private final File before;
	private final File after;
	private final boolean relative;

	/**
	 * @param relative true for depot paths relative to the after folder, false for absolute
	 *        paths
	 */
	protected FileBasedConfiguration(File before, File after, boolean relative)
	{
		this.before = before;
		this.after = after;
		this.relative = relative;
	}

	public File getBefore()
	{
		return before;
	}

	public File getAfter()
	{
		return after;
	}

	/**
	 * Sets the state of the spec from the files on disk; leaves it null when the file is outside
	 * the after tree or in neither tree.
	 */
	public abstract void updateFileInfo(FileSpec spec, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * @return the changed files in and below the directory, which lies in the after tree
	 */
	public abstract FileSpec[] doGetModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * @return the before file matching the after file, or null when there is none
	 */
	public abstract File getSynchedVersion(File scmFile, IProgressMonitor monitor);

	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException
	{
		List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>();
		for (FileSpec spec : doGetModifiedFiles(directory, monitor))
		{
			checkouts.add(getCheckout(spec, monitor));
		}
		return checkouts;
	}

	/**
	 * @return the checkout, unmodified when both files have the same content, or null when the
	 *         file is not in the after tree or in neither tree
	 */
	public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) throws ScmCommunicationException
	{
		FileSpec spec = new FileSpec(file, null);
		updateFileInfo(spec, monitor);
		return spec.state == null ? null : getCheckout(spec, monitor);
	}

	private IScmLocalCheckout getCheckout(FileSpec spec, IProgressMonitor monitor)
	{
		String depotPath = relative ? PathUtils.getRelativePath(after, spec.file) : spec.file.getAbsolutePath();
		File beforeFile = spec.state == IScmCommitInfo.State.ADDING ? null : getSynchedVersion(spec.file, monitor);
		IScmVersion base = beforeFile == null ? null : getBeforeVersion(beforeFile, depotPath);
		return new ScmLocalCheckoutFile(this, spec.file, depotPath, null, spec.state, spec.state != IScmCommitInfo.State.UNCONTROLLED, base);
	}

	/**
	 * The before file as a version: its path names the version and its last change gives the
	 * date.
	 */
	private IScmVersion getBeforeVersion(final File beforeFile, final String depotPath)
	{
		return new IScmVersion()
		{
			public IScmClientConfiguration getClientConfiguration()
			{
				return FileBasedConfiguration.this;
			}

			public String getDepotPath()
			{
				return depotPath;
			}

			public String getVersion()
			{
				return beforeFile.getPath();
			}

			public String getFullyQualifiedVersion()
			{
				return getVersion();
			}

			public File getLocalPath()
			{
				return beforeFile;
			}

			public boolean isLocalVersion()
			{
				return false;
			}

			public IScmCommitInfo getCommitInfo(IProgressMonitor monitor)
			{
				ScmCommitInfoSimple info = new ScmCommitInfoSimple();
				info.setAuthor("unknown");
				info.setComment("");
				info.setDate(new Date(beforeFile.lastModified()));
				info.setState(IScmCommitInfo.State.CONTROLLED);
				return info;
			}

			public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
			{
				return ScmUtils.getFileContent(beforeFile, maxContentSize, monitor);
			}

			public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor)
			{
				return Collections.singletonList((IScmVersion) this);
			}
		};
	}

	public String getDisplayableConfiguration()
	{
		return before.getPath() + " -> " + after.getPath();
	}

	public String getUserName()
	{
		return SystemUtils.USER_NAME;
	}

	public IScmChangelist getChangelist(String id, IProgressMonitor monitor)
	{
		return null;
	}

	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
	{
		return null;
	}

	public IScmVersion getVersion(Tuple<String> spec, IProgressMonitor monitor)
	{
		return null;
	}

	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist changelist)
	{
		return new ScmConnectionParameters();
	}

	public void logStatus(IProgressMonitor monitor)
	{
	}

	/**
	 * A file in the after tree, or where it would be when deleted, with its state; the state is
	 * null until {@link FileBasedConfiguration#updateFileInfo} sets it. Specs are equal when
	 * their files are.
	 */
	public static class FileSpec
	{
		public final File file;
		public IScmCommitInfo.State state;

		public FileSpec(File file, IScmCommitInfo.State state)
		{
			this.file = file;
			this.state = state;
		}

		@Override
		public boolean equals(Object other)
		{
			return other instanceof FileSpec && file.equals(((FileSpec) other).file);
		}

		@Override
		public int hashCode()
		{
			return file.hashCode();
		}
	}
}
