/*
 * Describes CMVC to the framework as a single shared instance: names, capability flags, parameter
 * labels and version-spec labels. The CMVC environment variables are read once into a map that the
 * getters, and CmvcClientConfiguration through them, take family, release, become and home from.
 * findCmvcExe searches cmvc_home/bin first and then falls back to a general path lookup. Client
 * configurations are built only from options; building one from a checkout returns null.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.util.EnvironmentUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CmvcSystem implements IScmSystem
{
	private static final String CMVC_TOP = "cmvc_top";
	private static final String CMVC_HOME = "cmvc_home";
	private static final String CMVC_FAMILY = "cmvc_family";
	private static final String CMVC_BECOME = "cmvc_become";
	private static final String CMVC_RELEASE = "cmvc_release";
	/**
	 * Every variable in this list is read into the environment map.
	 */
	private static final String[] CMVC_ENVIRONMENT_VARS = {CMVC_TOP, CMVC_HOME, CMVC_FAMILY, CMVC_BECOME, CMVC_RELEASE};

	public static final String CMVC_FILE_EXE = "File";
	public static final String CMVC_TRACK_EXE = "Track";
	/**
	 * Labels for the two parts of a version spec, in the order CmvcClientConfiguration.getVersion
	 * reads them: path, then version.
	 */
	private static final Tuple<String> NAMED_VERSION_DESCRIPTION = new Tuple<String>(new String[]{"Server path", "Version"});

	/**
	 * Only the first two labels are set, family and release.
	 */
	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS =
			new ScmConnectionParameterLabels("Family Name", "Release", null, null, null);

	/**
	 * Filled on first use and never refreshed, so changes to the environment after that are not
	 * seen.
	 */
	private Map<String, String> mapEnvironment;

	public static final CmvcSystem INSTANCE = new CmvcSystem();


	private CmvcSystem()
	{
	}

	public String getName()
	{
		return "CMVC";
	}

	public String getToken()
	{
		return "cmvc";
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
		return null;
	}

	public String getSubmittedAtomicChangelistsText()
	{
		return "Tracks";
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

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
			throws ScmConfigurationException
	{
		return new CmvcClientConfiguration();
	}

	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
			throws ScmConfigurationException
	{
		return null;
	}

	public String formatVersion(String versionNumber)
	{
		return versionNumber;
	}

	public String formatChangelist(String changeId)
	{
		return changeId;
	}

	public String formatClientConfiguration(IScmConnectionParameters params)
	{
		// Only configB is shown; null becomes "".
		return StringUtils.defaultString(params.getConfigB());
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels()
	{
		return CONFIGURATION_LABELS;
	}

	public Tuple<String> getNamedVersionDescription()
	{
		return NAMED_VERSION_DESCRIPTION;
	}

	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath,
			String user, InetAddress host, IProgressMonitor monitor)
			throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException
	{
	}

	public boolean canMapToServer(IScmConnectionParameters config)
	{
		return false;
	}

	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams)
	{
	}

	public synchronized Map<String, String> getEnvironment()
	{
		if (mapEnvironment == null)
		{
			// With load factor 1 and capacity at least the variable count, all five entries fit
			// without a resize.
			mapEnvironment = new HashMap<String, String>(CMVC_ENVIRONMENT_VARS.length, 1.0f);
			for (String var : CMVC_ENVIRONMENT_VARS)
			{
				// The value EnvironmentUtils.getEnv returns is stored as is, so the getters below
				// pass it straight on.
				mapEnvironment.put(var, EnvironmentUtils.getEnv(var));
			}
		}
		return mapEnvironment;
	}

	final String getTop()
	{
		return getEnvironment().get(CMVC_TOP);
	}

	final String getHome()
	{
		return getEnvironment().get(CMVC_HOME);
	}

	final String getFamily()
	{
		return getEnvironment().get(CMVC_FAMILY);
	}

	final String getBecome()
	{
		return getEnvironment().get(CMVC_BECOME);
	}

	final String getRelease()
	{
		return getEnvironment().get(CMVC_RELEASE);
	}

	final String getConfiguration()
	{
		// Gives the map's toString of all variables, which CmvcClientConfiguration.logStatus
		// writes to the debug log.
		return getEnvironment().toString();
	}

	public File findCmvcExe(String exeName)
	{
		File exe = null;
		if (StringUtils.isNotEmpty(getHome()))
		{
			// try to find in cmvc_home
			String bin = PathUtils.joinPaths(getHome(), "bin", File.separatorChar);
			exe = EnvironmentUtils.resolvePath(exeName, new String[]{bin});
		}
		// Reached when cmvc_home is empty or its bin directory lacks the executable; a null result
		// makes CmvcClientConfiguration refuse construction.
		if (exe == null)
		{
			exe = EnvironmentUtils.resolvePath(exeName);
		}
		return exe;
	}
}
