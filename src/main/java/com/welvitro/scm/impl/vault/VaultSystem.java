/*
 * Describes the Vault back end to the SCM framework as a single shared instance: its name, token,
 * connection labels and capability flags, every one of which is false. The only working factory is
 * getClientConfiguration(options, ...), which builds a VaultServerConnection from the options,
 * validates it, and wraps it in a VaultClientConfiguration. formatClientConfiguration turns saved
 * connection parameters into display text using VaultUtils.getServerPrettyName. The other hooks
 * return null or do nothing.
 */
package com.welvitro.scm.impl.vault;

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

public class VaultSystem implements IScmSystem {
	/**
	 * Labels the two parts of a named version that a user supplies: a server path followed by a
	 * version name.
	 */
	private static final Tuple<String> NAMED_VERSION_DESCRIPTION = new Tuple<String>("Server path", "Version name");
	/**
	 * ConfigA holds the server URL and ConfigB the repository name; formatClientConfiguration
	 * depends on this order.
	 */
	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels("Server URL", "Repository Name");
	private static final String VAULT_CLIENT_API_NOT_FOUND = "Vault client API not found.  Make sure the Vault client API for Code Collaborator is installed correctly.";

	public static final String TOKEN = "vault";
	/**
	 * The constructor is private, so this is the only instance.
	 */
	public static final VaultSystem INSTANCE = new VaultSystem();

	private VaultSystem(){
	}

	@Override
	public String formatChangelist(String changeId) {
		return null;
	}

	@Override
	public String formatClientConfiguration(IScmConnectionParameters config) {
		if (StringUtils.isNotBlank(config.getConfigA()) && StringUtils.isNotBlank(config.getConfigB())){
			return config.getConfigB() + " - " + VaultUtils.getServerPrettyName(config.getConfigA());
		} else {
			return "";
		}
	}

	@Override
	public String formatVersion(String versionNumber) {
		return versionNumber;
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
	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		// NoClassDefFoundError is raised when the Vault client API classes are absent at first
		// use. It becomes a configuration exception carrying an install hint; any other error
		// propagates unchanged.
		try {
			VaultServerConnection connection = VaultServerConnection.fromOptions(options);
			// If validate() throws, no client configuration is created.
			connection.validate();
			return new VaultClientConfiguration(connection, monitor);
		} catch (NoClassDefFoundError e) {
			throw new ScmConfigurationException(VAULT_CLIENT_API_NOT_FOUND, e);
		}
	}

	@Override
	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
		// No configuration can be derived from a checkout directory, so callers get null.
		return null;
	}

	@Override
	public String getName() {
		return "Vault";
	}

	@Override
	public String getToken() {
		return TOKEN;
	}

	@Override
	public Set<String> getTokenAliases() {
		// Only the token "vault" selects this system.
		return Collections.emptySet();
	}

	@Override
	public String getVendorName() {
		return "SourceGear";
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
		return false;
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
		return NAMED_VERSION_DESCRIPTION;
	}

	@Override
	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String accessMode, InetAddress client, IProgressMonitor monitor)
			throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
		// Nothing - Vault does not support this
	}

	@Override
	public boolean canMapToServer(IScmConnectionParameters config) {
		return false;
	}

	@Override
	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
	}

}
