package com.welvitro.scm;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;

import java.io.File;
import java.net.InetAddress;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A version control system: its names, what it supports, and how to reach a client
 * configuration for it. Each implementation is a singleton, found by token through
 * {@link ScmUtils#getScmSystemFromToken(String)}.
 */
public interface IScmSystem
{
	/**
	 * @return the display name
	 */
	String getName();

	/**
	 * @return the token that selects this system in options
	 */
	String getToken();

	/**
	 * @return further tokens that select this system
	 */
	Set<String> getTokenAliases();

	String getVendorName();

	String formatChangelist(String changeId);

	String formatVersion(String versionNumber);

	String formatClientConfiguration(IScmConnectionParameters params);

	/**
	 * Gets the client configuration the options describe.
	 */
	IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
			throws ScmConfigurationException;

	/**
	 * Gets the client configuration for a local checkout directory, or null when the directory
	 * does not belong to this system.
	 */
	IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
			throws ScmConfigurationException;

	String getLocalAtomicChangelistsText();

	String getSubmittedAtomicChangelistsText();

	boolean supportsCheckingAccessPermission();

	boolean supportsLocalAtomicChangelists();

	boolean supportsDiffs();

	boolean supportsSubmittedAtomicChangelists();

	IScmConnectionParameterLabels getClientConfigurationLabels();

	/**
	 * @return the labels of the (path, version) pair that names a version
	 */
	Tuple<String> getNamedVersionDescription();

	void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor)
			throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException;

	boolean canMapToServer(IScmConnectionParameters config);

	void initializeServer(IScmServer server, IScmConnectionParameters connectionParams);
}
