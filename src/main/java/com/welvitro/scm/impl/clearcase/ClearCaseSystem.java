/*
 * Describes ClearCase to the SCM framework through one shared instance: fixed names and capability
 * flags, pass-through formatting, and client configurations built from the cleartool executable
 * option plus a view directory. That directory comes either from an option or from a checkout
 * folder. Access checks and server mapping are reported as unsupported, so their methods do
 * nothing or answer false.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * ClearCase, driven through cleartool. Versions are named by a local path in a view and a version
 * such as "/main/3"; UCM activities are the submitted changelists.
 */
public class ClearCaseSystem implements IScmSystem
{
	/**
	 * Labels for the two elements of a version spec tuple, in tuple order.
	 */
	private static final Tuple<String> NAMED_VERSION_DESCRIPTION = new Tuple<String>( "Local path", "Version" );

	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels( "View", "Host" );

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final ClearCaseSystem INSTANCE = new ClearCaseSystem();

	private ClearCaseSystem()
	{
	}

	public String getName()
	{
		return "ClearCase";
	}

	public String getToken()
	{
		return "clearcase";
	}

	public Set<String> getTokenAliases()
	{
		return Collections.emptySet();
	}

	public String getVendorName()
	{
		return "IBM";
	}

	public String getLocalAtomicChangelistsText()
	{
		// Null, in line with supportsLocalAtomicChangelists returning false.
		return null;
	}

	public String getSubmittedAtomicChangelistsText()
	{
		return "Activities";
	}

	public boolean supportsCheckingAccessPermission()
	{
		return false;
	}

	public boolean supportsSubmittedAtomicChangelists()
	{
		return true;
	}

	public boolean supportsLocalAtomicChangelists()
	{
		return false;
	}

	public boolean supportsDiffs()
	{
		return false;
	}

	/**
	 * Reads the clearcase-exe and clearcase-view-directory options.
	 */
	public ClearCaseClientConfiguration getClientConfiguration( IScmOptions options, IAskUser askUser, IProgressMonitor monitor )
	{
		// The view directory comes from the options here; the overload below takes the checkout
		// folder in its place.
		return new ClearCaseClientConfiguration( options.getClearcaseExe(), options.getClearcaseViewDirectory() );
	}

	/**
	 * The checkout directory serves as the view directory.
	 */
	public ClearCaseClientConfiguration getClientConfiguration( File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor )
	{
		return new ClearCaseClientConfiguration( options.getClearcaseExe(), checkout );
	}

	public String formatVersion( String versionNumber )
	{
		// Versions such as "/main/3" are shown exactly as given, with nothing added or stripped.
		return versionNumber;
	}

	public String formatChangelist( String changeId )
	{
		return changeId;
	}

	public String formatClientConfiguration( IScmConnectionParameters params )
	{
		// A missing first parameter is shown as an empty string rather than null.
		return StringUtils.defaultString( params.getConfigA() );
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels()
	{
		return CONFIGURATION_LABELS;
	}

	public Tuple<String> getNamedVersionDescription()
	{
		return NAMED_VERSION_DESCRIPTION;
	}

	/**
	 * Left empty because supportsCheckingAccessPermission is false: a call makes no check and
	 * throws nothing.
	 */
	public void checkAccessPermission( IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor )
	{
	}

	public boolean canMapToServer( IScmConnectionParameters config )
	{
		// Every configuration answers false, so initializeServer below has nothing to set up.
		return false;
	}

	public void initializeServer( IScmServer server, IScmConnectionParameters connectionParams )
	{
	}
}
