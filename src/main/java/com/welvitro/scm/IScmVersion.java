package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One version of a file in the version control system.
 */
public interface IScmVersion
{
	IScmClientConfiguration getClientConfiguration();

	String getDepotPath();

	String getVersion();

	String getFullyQualifiedVersion();

	File getLocalPath();

	boolean isLocalVersion();

	IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * @return at most maxContentSize bytes of the content
	 */
	byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * @return up to numVersions versions: this one first, then its predecessor and so on; a list
	 *         of one means the file was added here
	 */
	List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException;
}
