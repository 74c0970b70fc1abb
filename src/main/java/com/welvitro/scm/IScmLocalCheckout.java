package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file in the local working copy.
 */
public interface IScmLocalCheckout
{
	IScmClientConfiguration getClientConfiguration();

	File getLocalPath();

	String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * @return the committed version the checkout is based on, or null for a new file
	 */
	IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException;

	String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException;

	IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException;

	boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * @return at most maxContentSize bytes of the local file
	 */
	byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException;
}
