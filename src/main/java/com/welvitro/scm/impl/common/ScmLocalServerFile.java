/*
 * Treats a local file as its own server path and checkout, with the absolute local path serving as
 * the depot path. Subclasses decide how the last synched version is found.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmServerPath;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class ScmLocalServerFile implements IScmServerPath, IScmLocalCheckout
{
	private IScmClientConfiguration clientConfig;
	private File localPath;

	protected ScmLocalServerFile( IScmClientConfiguration clientConfig, File localPath )
	{
		this.clientConfig = clientConfig;
		this.localPath = localPath;
	}

	public IScmClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	public File getLocalPath()
	{
		return localPath;
	}

	public IScmServerPath getServerPath()
	{
		// The local file is its own server-side identity.
		return this;
	}

	public String getDepotPath()
	{
		// Relative paths are resolved against the current working directory, so the value can vary
		// with the process's working directory.
		return localPath.getAbsolutePath();
	}

	public String getFileName()
	{
		return localPath.getName();
	}

	public File getParentDirectory()
	{
		return localPath.getParentFile();
	}

	/**
	 * Get the last synched version of this file.
	 */
	public abstract String getSynchedVersion( IProgressMonitor monitor ) throws ScmCommunicationException;

}
