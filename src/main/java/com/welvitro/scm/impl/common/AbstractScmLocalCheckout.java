/*
 * Caches five facts of a local checkout: depot path, local version name, state, modified flag and
 * base version. Each getter calls its abstract load method only until a load succeeds. Each value
 * has its own loaded flag, so a null or false result is cached as well. The seven-argument
 * constructor marks all five as loaded, so a subclass using it never has its load methods called.
 * Local content is not cached and is read from the local path on every call.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base for checkouts: each value is loaded once, through its load method, on first use, unless
 * the constructor already gave it.
 */
public abstract class AbstractScmLocalCheckout implements IScmLocalCheckout
{
	private final IScmClientConfiguration clientConfig;
	private final File localPath;

	/**
	 * The flags are kept apart from the values because null, or false for modified, is a valid
	 * result; testing the value itself would reload it on every call.
	 */
	private boolean depotPathLoaded;
	private String depotPath;
	private boolean localVersionNameLoaded;
	private String localVersionName;
	private boolean stateLoaded;
	private IScmCommitInfo.State state;
	private boolean modifiedLoaded;
	private boolean modified;
	private boolean baseVersionLoaded;
	private IScmVersion baseVersion;

	/**
	 * All values are loaded on demand.
	 */
	protected AbstractScmLocalCheckout(IScmClientConfiguration clientConfig, File localPath)
	{
		this.clientConfig = clientConfig;
		this.localPath = localPath;
	}

	/**
	 * All values are given; no load method is called.
	 */
	protected AbstractScmLocalCheckout(IScmClientConfiguration clientConfig, File localPath, String depotPath, String localVersionName,
			IScmCommitInfo.State state, boolean modified, IScmVersion baseVersion)
	{
		// Chains to the on-demand constructor for the two fixed fields, then fills the cached
		// values directly.
		this(clientConfig, localPath);
		this.depotPath = depotPath;
		this.localVersionName = localVersionName;
		this.state = state;
		this.modified = modified;
		this.baseVersion = baseVersion;
		// With every flag set, the getters return these values as given, null included, and never
		// reach a load method.
		depotPathLoaded = localVersionNameLoaded = stateLoaded = modifiedLoaded = baseVersionLoaded = true;
	}

	protected abstract String loadDepotPath(IProgressMonitor monitor) throws ScmCommunicationException;

	protected abstract String loadLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException;

	protected abstract IScmCommitInfo.State loadState(IProgressMonitor monitor) throws ScmCommunicationException;

	protected abstract boolean loadModified(IProgressMonitor monitor) throws ScmCommunicationException;

	protected abstract IScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException;

	public IScmClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	public File getLocalPath()
	{
		return localPath;
	}

	public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (!depotPathLoaded)
		{
			// If the load method throws, the flag is not set, so the next call tries the load
			// again.
			depotPath = loadDepotPath(monitor);
			depotPathLoaded = true;
		}
		return depotPath;
	}

	public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (!localVersionNameLoaded)
		{
			localVersionName = loadLocalVersionName(monitor);
			localVersionNameLoaded = true;
		}
		return localVersionName;
	}

	public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (!stateLoaded)
		{
			state = loadState(monitor);
			stateLoaded = true;
		}
		return state;
	}

	public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (!modifiedLoaded)
		{
			modified = loadModified(monitor);
			modifiedLoaded = true;
		}
		return modified;
	}

	/**
	 * A null base, which ClearCaseLocalCheckout gives for a checked-out file with no predecessor,
	 * is cached like any other result.
	 */
	public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (!baseVersionLoaded)
		{
			baseVersion = loadBaseVersion(monitor);
			baseVersionLoaded = true;
		}
		return baseVersion;
	}

	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Unlike the values above, the content is read again on each call, and maxContentSize is
		// passed on to ScmUtils to limit how much is read.
		return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
	}
}
