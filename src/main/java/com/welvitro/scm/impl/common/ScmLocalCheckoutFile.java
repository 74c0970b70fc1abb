/*
 * Local checkout entry whose path, version name, state, modified flag and base version all come
 * through the constructor. Every load method is overridden to throw IllegalStateException, so this
 * class never loads these values on demand and they must be known when it is built.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmLocalCheckoutFile extends AbstractScmLocalCheckout
{
	public ScmLocalCheckoutFile(IScmClientConfiguration clientConfig, File localPath, String serverPath, String localVersionName, IScmCommitInfo.State state, boolean modified, IScmVersion baseVersion)
	{
		super(clientConfig, localPath, serverPath, localVersionName, state, modified, baseVersion);
	}
	
	public ScmLocalCheckoutFile(IScmClientConfiguration clientConfig, File localPath, String serverPath, String localVersionName, boolean modified, IScmVersion baseVersion)
	{
		// Derives the state when none is given: a null baseVersion gives ADDING and is checked
		// first, so it wins even when localPath is null. Otherwise a null localPath gives
		// DELETING, and anything else gives CONTROLLED.
		this(
			clientConfig,
			localPath,
			serverPath,
			localVersionName,
			baseVersion == null ? IScmCommitInfo.State.ADDING : localPath == null ? IScmCommitInfo.State.DELETING : IScmCommitInfo.State.CONTROLLED,
			modified,
			baseVersion);
	}
	
	@Override
	public String loadDepotPath(IProgressMonitor monitor)
	{
		// Thrown with no message, as in every load method below.
		throw new IllegalStateException();
	}
	
	@Override
	public IScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException
	{
		throw new IllegalStateException();
	}
	
	@Override
	public String loadLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException
	{
		throw new IllegalStateException();
	}
	
	@Override
	public IScmCommitInfo.State loadState(IProgressMonitor monitor) throws ScmCommunicationException
	{
		throw new IllegalStateException();
	}
	
	@Override
	public boolean loadModified(IProgressMonitor monitor) throws ScmCommunicationException
	{
		throw new IllegalStateException();
	}
}
