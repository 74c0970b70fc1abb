/*
 * Describes VSS to the SCM framework as a shared instance selected by "vss" or "sourcesafe". Its
 * only factory, getClientConfiguration(options, ...), copies the executable path, user and
 * password from the options into a new VssClientConfiguration. Diffs are the only capability it
 * reports as supported. Atomic changelists, access checks, named versions and server mapping are
 * absent, returning false, null or doing nothing.
 */
package com.welvitro.scm.impl.vss;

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

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class VssSystem implements IScmSystem {
	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels();

	public static final String TOKEN = "vss";
	public static final VssSystem INSTANCE = new VssSystem();

	@Override
	public String getName() {
		return "Visual SourceSafe";
	}

	@Override
	public String getToken() {
		return TOKEN;
	}

	@Override
	public Set<String> getTokenAliases() {
		// Either "vss" or "sourcesafe" selects this system.
		return Collections.singleton("sourcesafe");
	}

	@Override
	public String getVendorName() {
		return "Microsoft";
	}

	@Override
	public String formatChangelist(String changeId) {
		return null;
	}

	@Override
	public String formatClientConfiguration(IScmConnectionParameters config) {
		// All five parameters are joined with commas, with null shown as empty. For example, A =
		// "x" with the rest null gives "x,,,,".
		return StringUtils.defaultString(config.getConfigA()) +","+
				StringUtils.defaultString(config.getConfigB()) +","+
				StringUtils.defaultString(config.getConfigC()) +","+
				StringUtils.defaultString(config.getConfigD()) +","+
				StringUtils.defaultString(config.getConfigE());
	}

	@Override
	public String formatVersion(String versionNumber) {
		return versionNumber;
	}

	@Override
	public VssClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser,
			IProgressMonitor monitor) throws ScmConfigurationException {
		// getVssExe may return null; VssClientConfiguration.getExe then falls back to "ss.exe".
		VssClientConfiguration clientConfig = new VssClientConfiguration(options.getVssExe());

		// Only non-empty values are set, so missing ones stay null and getLogin and getUserName
		// use their fallbacks.
		if (StringUtils.isNotEmpty(options.getVssUser())) {
			clientConfig.setUser(options.getVssUser());
		}
		if (StringUtils.isNotEmpty(options.getVssPasswd())) {
			clientConfig.setPassword(options.getVssPasswd());
		}

		return clientConfig;
	}

	@Override
	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		return null;
	}

	@Override
	public String getLocalAtomicChangelistsText() {
		return null;
	}

	@Override
	public String getSubmittedAtomicChangelistsText() {
		return null;
	}

	@Override
	public boolean supportsCheckingAccessPermission() {
		return false;
	}

	@Override
	public boolean supportsLocalAtomicChangelists() {
		return false;
	}

	@Override
	public boolean supportsDiffs() {
		// This is the only capability flag in this class that returns true.
		return true;
	}

	@Override
	public boolean supportsSubmittedAtomicChangelists() {
		return false;
	}

	@Override
	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return CONFIGURATION_LABELS;
	}

	@Override
	public Tuple<String> getNamedVersionDescription() {
		// Without a description, no named-version input is described for this system.
		return null;
	}

	@Override
	public void checkAccessPermission(IScmOptions options, IAskUser askUser,
			String depotPath, String user, InetAddress inetAddress,
			IProgressMonitor monitor) throws ScmConfigurationException,
			ScmCommunicationException, ScmAccessControlException {
		// Not for VSS
	}

	@Override
	public boolean canMapToServer(IScmConnectionParameters config) {
		// Not for VSS
		return false;
	}

	@Override
	public void initializeServer(IScmServer server,	IScmConnectionParameters connectionParams) {
		// Not for VSS
	}

}
