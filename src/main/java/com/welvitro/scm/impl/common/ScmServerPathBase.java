package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmServerPath;
import com.welvitro.util.PathUtils;

/**
 * Abstract base class for IScmServerPath implementations.
 */
public abstract class ScmServerPathBase implements IScmServerPath
{
	/**
	 * Both fields are set once in the constructor and are not checked for null.
	 */
	private IScmClientConfiguration clientConfig;
	private String path;

	/**
	 * Creates a ScmServerPathBase with the specified client configuration and path. The client
	 * configuration is later returned by IScmServerPath.getClientConfiguration(). The server path
	 * is returned by IScmServerPath.getDepotPath() and should be used by ScmServerPathBase
	 * implementations to refer to the object on the server.
	 */
	public ScmServerPathBase( IScmClientConfiguration clientConfig, String path )
	{
		this.clientConfig = clientConfig;
		this.path = path;
	}

	public IScmClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	public String getDepotPath()
	{
		return path;
	}

	/**
	 * The name comes from getDepotPath(), so a subclass that overrides getDepotPath also changes
	 * the file name.
	 */
	public String getFileName()
	{
		return PathUtils.getFileName( getDepotPath() );
	}
}
