package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A changelist made of several versions per file, as in systems that version each file on its
 * own. Each file is shown from the predecessor of its first version in the change to its last
 * version in the change.
 */
public abstract class ScmMultiVersionChange implements IScmChangelist
{
	public abstract IScmClientConfiguration getClientConfiguration();

	/**
	 * @return one spec per file in the change
	 */
	protected abstract List<ScmMultiVersionChangeSpec> loadChanges(IProgressMonitor monitor) throws ScmCommunicationException;

	public boolean isAtomic()
	{
		return false;
	}

	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("Loading versions", 100);
		List<ScmMultiVersionChangeSpec> specs = loadChanges(new SubProgressMonitor(monitor, 10));
		IProgressMonitor specMonitor = new SubProgressMonitor(monitor, 90);
		specMonitor.beginTask("Loading versions", specs.size() * 3);
		List<IScmVersion> versions = new ArrayList<IScmVersion>(specs.size());
		for (ScmMultiVersionChangeSpec spec : specs)
		{
			IScmVersion last = getClientConfiguration().getVersion(new Tuple<String>(spec.serverPath, spec.version), new SubProgressMonitor(specMonitor, 1));
			IScmVersion first = getClientConfiguration().getVersion(new Tuple<String>(spec.serverPath, spec.firstVersion), new SubProgressMonitor(specMonitor, 1));
			List<IScmVersion> history = first.getHistory(2, new SubProgressMonitor(specMonitor, 1));
			versions.add(new ScmVersionWithBase(last, history.size() > 1 ? history.get(1) : null));
		}
		specMonitor.done();
		monitor.done();
		return versions;
	}

	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return Collections.emptyList();
	}

	/**
	 * One file of the change: its path, its last version in the change and its first.
	 */
	public static class ScmMultiVersionChangeSpec
	{
		private final String serverPath;
		private final String version;
		private final String firstVersion;

		public ScmMultiVersionChangeSpec(String serverPath, String version, String firstVersion)
		{
			this.serverPath = serverPath;
			this.version = version;
			this.firstVersion = firstVersion;
		}
	}

	/**
	 * A version whose history is the version itself followed by the given base, so that a
	 * changeset pairs the two.
	 */
	public static class ScmVersionWithBase implements IScmVersion
	{
		private final IScmVersion version;
		private final IScmVersion base;

		/**
		 * @param base the version to compare with, or null when the file was added
		 */
		public ScmVersionWithBase(IScmVersion version, IScmVersion base)
		{
			this.version = version;
			this.base = base;
		}

		public IScmClientConfiguration getClientConfiguration()
		{
			return version.getClientConfiguration();
		}

		public String getDepotPath()
		{
			return version.getDepotPath();
		}

		public String getVersion()
		{
			return version.getVersion();
		}

		public String getFullyQualifiedVersion()
		{
			return version.getFullyQualifiedVersion();
		}

		public File getLocalPath()
		{
			return version.getLocalPath();
		}

		public boolean isLocalVersion()
		{
			return version.isLocalVersion();
		}

		public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException
		{
			return version.getCommitInfo(monitor);
		}

		public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
		{
			return version.getContent(maxContentSize, monitor);
		}

		public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException
		{
			List<IScmVersion> history = new ArrayList<IScmVersion>(2);
			history.add(this);
			if (base != null && numVersions > 1)
			{
				history.add(base);
			}
			return history;
		}

		@Override
		public String toString()
		{
			return version.getDepotPath() + " " + (base == null ? "(added)" : base.getVersion()) + " -> " + version.getVersion();
		}
	}
}
