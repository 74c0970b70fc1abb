/*
 * Holds the settings for running the Surround command-line client: the executable, server, login
 * and single sign-on. It answers client-configuration queries by handing itself to the Surround
 * command classes. The working-directory info is cached in a field. getWorkingDir fills that cache
 * from the default working directory on first use, and setWorkingDir replaces it by running the
 * workdir-info command. fromOptions builds an instance from the options. When the server address
 * or login spec is empty, it also runs the set-client command and fills only the empty values from
 * what that command reports.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class SurroundClientConfiguration extends SurroundConnection
		implements IScmClientConfiguration {

	private final static Log LOG = LogFactory
			.getLog(SurroundClientConfiguration.class);
	/**
	 * Path of the client executable; getExe returns its path string as constructed, without
	 * resolving it.
	 */
	private final File exe;
	/**
	 * Null until setWorkingDir or getWorkingDir first runs; afterwards both getVersion and the ls
	 * parser read their local-path mapping from it.
	 */
	private SurroundWorkDirInfo workDirInfo;


	SurroundClientConfiguration(File exe, String server, String username,
			String password, boolean singleSignOn) {
		super(server, username, password, singleSignOn);
		this.exe = exe;
	}

	public String getDisplayableConfiguration() {
		return getServerPrefix(getServerAddress(), null, null);
	}

	public IScmChangelist getChangelist(String id, IProgressMonitor monitor)
			throws ScmCommunicationException {
		return SurroundCommandLsChangelist.getChangelist(this, id, false, monitor);
	}

	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
			throws ScmCommunicationException {
		monitor.beginTask("List pending changelists", 2);
		List<SurroundChangelist> pendingChangelists = SurroundCommandLsChangelist
				.getPendingChangelists(this, monitor);
		return pendingChangelists.toArray(new IScmChangelist[pendingChangelists
				.size()]);
	}

	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
		return SurroundCommandLs.getFile(this, path, monitor);
	}

	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
		return SurroundCommandLs.getModifiedFiles(this, directory, monitor);
	}

	public IScmSystem getScmSystem() {
		return SurroundSystem.INSTANCE;
	}

	/**
	 * The checkout, version and changelist arguments are ignored, so every request maps to the
	 * same server address.
	 */
	public IScmConnectionParameters getServerConfiguration(
			IScmLocalCheckout checkout, IScmVersion version,
			IScmChangelist atomicChange) throws ScmConfigurationException,
			ScmCommunicationException {
		return new ScmConnectionParameters(getServerAddress());
	}

	/**
	 * Falls back to the operating-system user name when the logon username is null or empty.
	 */
	public String getUserName() {
		return StringUtils.defaultIfEmpty(super.getLogonUsername(),
				SystemUtils.USER_NAME);
	}

	public IScmVersion getVersion(Tuple<String> versionSpec,
			IProgressMonitor monitor) throws ScmCommunicationException {
		// versionSpec carries the server path at index 0 and the version at index 1.
		String serverPath = versionSpec.get(0);
		String version = versionSpec.get(1);
		// May run the workdir-info command if no working directory has been set yet.
		SurroundWorkDirInfo wdi = getWorkingDir(monitor);
		File localPath = wdi.getLocalPath(serverPath);
		return new SurroundVersion(this, serverPath, localPath, version);
	}

	public void logStatus(IProgressMonitor monitor)
			throws ScmCommunicationException {
		String[] versionInfo = SurroundCommandVersion.getVersionInfo(this,
				monitor);
		// Joins the version output lines with CRLF into a single debug message.
		LOG.debug(StringUtils.join(versionInfo, "\r\n"));
	}

    public String getExe() {
		return exe.getPath();
	}

	void setWorkDirInfo(SurroundWorkDirInfo workDirInfo) {
		this.workDirInfo = workDirInfo;
		// The debug check avoids building the message string when debug logging is off.
		if (ScmUtils.getLog().isDebugEnabled()) {
			ScmUtils.getLog().debug("Working dir info set to " + workDirInfo);
		}
	}


	public void setWorkingDir(File workingDir, IProgressMonitor monitor) throws ScmCommunicationException {
		setWorkDirInfo(SurroundCommandWorkDirInfo.getWorkDirInfo(this, workingDir, monitor));
	}

	/**
	 * The first call initialises the cache from the default working directory; later calls return
	 * the cached value without running a command.
	 */
	public SurroundWorkDirInfo getWorkingDir(IProgressMonitor monitor) throws ScmCommunicationException {
		if (workDirInfo == null) {
			setWorkingDir(PathUtils.getDefaultWorkingDirectory(), monitor);
		}
		return workDirInfo;
	}


	/**
	 * Copies the raw option values without running any command; the public overload below fills in
	 * missing values.
	 */
	private static SurroundClientConfiguration fromOptions(
			IScmOptions options) {
		return new SurroundClientConfiguration(options.getSurroundExe(),
				options.getSurroundServer(), options.getSurroundUser(),
				options.getSurroundPasswd(), options.getSurroundSingleSignOn());
	}

	public static SurroundClientConfiguration fromOptions(
			IScmOptions options, IProgressMonitor monitor)
			throws ScmConfigurationException, ScmCommunicationException {
		SurroundClientConfiguration clientConfig = fromOptions(options);
		// The set-client command runs only when something is missing, and each value is checked
		// again afterwards so that only empty fields are overwritten.
		if (StringUtils.isEmpty(clientConfig.getServerAddress()) || StringUtils.isEmpty(clientConfig.getLoginSpec())) {
			SurroundCommandSetClient cmd = new SurroundCommandSetClient(clientConfig);
			CommandLine.executeCommandLine(cmd, monitor);
			if (StringUtils.isEmpty(clientConfig.getServerAddress())) {
				String serverAddress = cmd.getServerAddress();
				if (StringUtils.isEmpty(serverAddress)) {
					// Fails when neither the options nor the client's reported defaults give a
					// server.
					throw new ScmConfigurationException("Surround SCM server unknown.  Set the surround-server option and retry");
				}
				clientConfig.setServerAddress(serverAddress);
				clientConfig.useServerAddress = false;
			}
			if (StringUtils.isEmpty(clientConfig.getLoginSpec()) && StringUtils.isNotEmpty(cmd.getUsername())) {
				clientConfig.setLogonUsername(cmd.getUsername());
				clientConfig.useLoginSpec = false;
			}
			// Single sign-on already enabled in the options is kept; otherwise whatever the
			// set-client command reports, true or false, is taken.
			if (!clientConfig.isSingleSignOn()) {
				clientConfig.setSingleSignOn(cmd.isSingleSignOn());
				ScmUtils.getLog().debug("Enabled Single Sign-On per defaults");
			}
		}
		return clientConfig;
	}

	public static String getServerPrefix(String serverAddress,
			String repository, String branch) {
		StringBuilder sb = new StringBuilder();
		sb.append("sscm://");
		if (StringUtils.isEmpty(serverAddress)) {
			sb.append("default");
		} else {
			sb.append(serverAddress);
		}
		if (StringUtils.isNotEmpty(repository) && StringUtils.isNotEmpty(branch)) {
			sb.append("//").append(repository).append("//").append(branch);
		}
		return sb.toString();
	}

}
