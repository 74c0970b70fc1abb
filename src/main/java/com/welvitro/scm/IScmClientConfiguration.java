package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Access to one version control client setup: its changelists, checkouts and versions.
 */
public interface IScmClientConfiguration
{
	IScmSystem getScmSystem();

	String getDisplayableConfiguration();

	String getUserName();

	IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException;

	IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * @return the checkout of the file, or null when the file is not under version control
	 */
	IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) throws ScmCommunicationException;

	List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * @param spec the depot path and the version name
	 * @return the version, or null when this system cannot look versions up by name
	 */
	IScmVersion getVersion(Tuple<String> spec, IProgressMonitor monitor) throws ScmCommunicationException;

	IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist changelist)
			throws ScmConfigurationException, ScmCommunicationException;

	void logStatus(IProgressMonitor monitor) throws ScmCommunicationException;
}
