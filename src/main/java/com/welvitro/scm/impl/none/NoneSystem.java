/*
 * Describes the absence of version control with fixed answers. Every supports method returns
 * false, and both getClientConfiguration methods return null. The changelist texts and the
 * named-version description are null. The formatters pass ids through unchanged, and a client
 * configuration is always shown as the name "None".
 */
package com.welvitro.scm.impl.none;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The system for files under no version control. It supports nothing and has no client
 * configuration of its own.
 */
public class NoneSystem implements IScmSystem
{
	public static final NoneSystem INSTANCE = new NoneSystem();

	/**
	 * Protected rather than private, which lets subclasses and classes in this package create
	 * instances besides INSTANCE.
	 */
	protected NoneSystem()
	{
	}

	public String getName()
	{
		return "None";
	}

	public String getToken()
	{
		return "none";
	}

	public Set<String> getTokenAliases()
	{
		return Collections.emptySet();
	}

	public String getVendorName()
	{
		return "None";
	}

	public String formatChangelist(String changeId)
	{
		return changeId;
	}

	public String formatVersion(String versionNumber)
	{
		return versionNumber;
	}

	public String formatClientConfiguration(IScmConnectionParameters params)
	{
		return getName();
	}

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
	{
		// Null stands for no client configuration, whatever the options.
		return null;
	}

	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
	{
		return null;
	}

	public String getLocalAtomicChangelistsText()
	{
		// No label for local or submitted changelists, in line with the false support flags below.
		return null;
	}

	public String getSubmittedAtomicChangelistsText()
	{
		return null;
	}

	public boolean supportsCheckingAccessPermission()
	{
		return false;
	}

	public boolean supportsLocalAtomicChangelists()
	{
		return false;
	}

	public boolean supportsDiffs()
	{
		return false;
	}

	public boolean supportsSubmittedAtomicChangelists()
	{
		return false;
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels()
	{
		// A new labels object on each call, built with the no-argument constructor.
		return new ScmConnectionParameterLabels();
	}

	public Tuple<String> getNamedVersionDescription()
	{
		return null;
	}

	/**
	 * Nothing to check; supportsCheckingAccessPermission returns false.
	 */
	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor)
	{
	}

	public boolean canMapToServer(IScmConnectionParameters config)
	{
		// Never maps to a server, and initializeServer is empty as well.
		return false;
	}

	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams)
	{
	}
}
