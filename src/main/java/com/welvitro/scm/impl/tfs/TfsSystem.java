/*
 * A singleton that describes TFS to the SCM framework through fixed names, tokens, labels and
 * capability flags. It also builds client configurations from the options and the workspace
 * mapping. A collection or server named in the options wins; otherwise the server comes from the
 * working-folder mapping found by TfsCommandWorkfold. When a checkout folder is given, a missing
 * tf client or a missing mapping yields null instead of an error, which marks the folder as not
 * under TFS.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLineExeMissingException;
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

public class TfsSystem implements IScmSystem {
	public static final String TOKEN = "tfs";
	/**
	 * The constructor is private, so this is the only instance.
	 */
	public static final TfsSystem INSTANCE = new TfsSystem();

	private TfsSystem() {
	}

	public String formatChangelist(String changeId) {
		// A changeId that parses as a revision is replaced by its decorated form; any other text
		// is returned unchanged.
		TfsChangesetName name = new TfsChangesetName(changeId);
		if (name.isRevision()) {
			return name.getDecoratedChangeset();
		} else {
			return changeId;
		}
	}

	public String formatClientConfiguration(IScmConnectionParameters params) {
		return params.getConfigA();
	}

	public String formatVersion(String versionNumber) {
		return versionNumber;
	}

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
			throws ScmConfigurationException {
		// With no checkout, a missing client or mapping is reported by exception rather than by
		// returning null.
		return getClientConfiguration(null, options, askUser, monitor);
	}

	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
			throws ScmConfigurationException {
		String msg = "Checking client configuration";
		if (checkout != null) msg += (" for '" + checkout + "'");
		monitor.subTask(msg);

		TfsConnection connection = null;
		// A collection takes precedence over a server, and the boolean is true only for a
		// collection. If neither is set, the connection stays null and the working-folder mapping
		// must supply it.
		if (StringUtils.isNotEmpty(options.getTfsCollection())) {
			connection = new TfsConnection(true, options.getTfsCollection());
		} else if (StringUtils.isNotEmpty(options.getTfsServer())) {
			connection = new TfsConnection(false, options.getTfsServer());
		}

		// This configuration is built even with a null connection, because the workfold lookup
		// below needs it.
		TfsClientConfiguration clientConfig = new TfsClientConfiguration(connection, options.getTfsExe(), options.getTfsUser(),
				options.getTfsPasswd());

		TfsConnection serverConnection = null;
		ScmCommunicationException workfoldError = null;
		try {
			// The workfold lookup runs even when the options name a server. For a checkout, a
			// missing executable or mapping therefore still returns null or throws before the
			// option-based configuration can be returned.
			serverConnection = TfsCommandWorkfold.getServerFromWorkfoldItem(clientConfig, checkout == null ? null : checkout.getPath(),
					monitor);
		} catch (CommandLineExeMissingException e) {
			if (checkout != null) {
				return null;
			} else {
				StringBuilder sb = new StringBuilder("TFS command line client ");
				if (options.getTfsExe() == null) {
					sb.append("'tf' not found.");
				} else {
					// For example, a tfs-exe option of '/opt/tf' gives "TFS command line client
					// '/opt/tf' could not be executed.  Set the PATH or specify the tfs-exe global
					// option and try again."
					sb.append('\'').append(options.getTfsExe().getPath()).append('\'').append(" could not be executed.");
				}
				sb.append("  Set the PATH or specify the tfs-exe global option and try again.");

				throw new ScmConfigurationException(sb.toString(), e);
			}
		} catch (ScmCommunicationException e) {
			if (checkout != null) {
				// These two message prefixes mean the folder has no TFS mapping, so null is
				// returned. Any other failure for a checkout becomes a configuration error.
				// Without a checkout, the code falls through and the error is kept as the cause of a
				// configuration error when no option names a server.
				if (e.getMessage().startsWith("There is no working folder mapping for ")
						|| e.getMessage().startsWith("Unable to determine the workspace")) {
					return null;
				} else {
					throw new ScmConfigurationException(e.getMessage(), e);
				}
			}
			workfoldError = e;
		}

		// A connection named in the options overrides whatever the workfold lookup found, and any
		// saved workfold error is dropped.
		if (connection != null) {
			return clientConfig;
		}

		if (serverConnection == null) {
			// workfoldError is null here if the lookup returned no server without throwing.
			throw new ScmConfigurationException("Error in TFS configuration", workfoldError);
		}

		File tfsExe = options.getTfsExe();
		// The net effect is that clientConfig's executable is used whenever it is non-null;
		// otherwise the option's executable is used.
		if (clientConfig.getExe() != null && !clientConfig.getExe().equals(tfsExe)) {
			tfsExe = clientConfig.getExe();
		}

		// A fresh configuration uses the server found by the workfold lookup, with user and
		// password from the options.
		return new TfsClientConfiguration(serverConnection, tfsExe, options.getTfsUser(), options.getTfsPasswd());
	}

	public String getToken() {
		return TOKEN;
	}

	public Set<String> getTokenAliases() {
		return Collections.emptySet();
	}

	public String getName() {
		return "Team Foundation Server";
	}

	public String getVendorName() {
		return "Microsoft";
	}

	public String getLocalAtomicChangelistsText() {
		return "Shelvesets";
	}

	public boolean supportsLocalAtomicChangelists() {
		// Shelvesets are offered as local atomic changelists, and changesets as submitted ones at
		// 446.
		return true;
	}

	public boolean supportsDiffs() {
		return false;
	}

	public boolean supportsCheckingAccessPermission() {
		// Matches the empty checkAccessPermission below and in TfsShelveset.
		return false;
	}

	public String getSubmittedAtomicChangelistsText() {
		return "Changesets";
	}

	public boolean supportsSubmittedAtomicChangelists() {
		return true;
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return CONFIGURATION_LABELS;
	}

	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels(
			"Server Hostname");

	public Tuple<String> getNamedVersionDescription() {
		return NAMED_VERSION_DESCRIPTION;
	}

	/**
	 * Two labels, for the server path and the version of a named version.
	 */
	private static final Tuple<String> NAMED_VERSION_DESCRIPTION = new Tuple<String>(new String[] { "Server path", "Version" });

	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor)
			throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
	}

	public boolean canMapToServer(IScmConnectionParameters config) {
		// Never maps to a server, and initializeServer below does nothing.
		return false;
	}

	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
	}
}
