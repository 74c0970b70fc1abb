package com.welvitro.scm.impl.diffsonly;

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

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base of the systems that only hand over the text of a diff, made by the system's own diff
 * command (see {@link DiffsOnlyConfiguration#getDiffsCommandLine(java.util.List)}). Subclasses
 * give the names and the client configuration; diffs are the one thing supported.
 */
public abstract class DiffsOnlySystem implements IScmSystem {

	protected DiffsOnlySystem() {
	}

	public String formatChangelist(String changeId) {
		return changeId;
	}

	public String formatVersion(String versionNumber) {
		return versionNumber;
	}

	public String formatClientConfiguration(IScmConnectionParameters params) {
		return getName();
	}

	/**
	 * A diffs-only system has no configuration tied to a local checkout.
	 */
	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) {
		return null;
	}

	public String getLocalAtomicChangelistsText() {
		return null;
	}

	public String getSubmittedAtomicChangelistsText() {
		return null;
	}

	public boolean supportsCheckingAccessPermission() {
		return false;
	}

	public boolean supportsLocalAtomicChangelists() {
		return false;
	}

	public boolean supportsDiffs() {
		return true;
	}

	public boolean supportsSubmittedAtomicChangelists() {
		return false;
	}

	public IScmConnectionParameterLabels getClientConfigurationLabels() {
		return new ScmConnectionParameterLabels();
	}

	public Tuple<String> getNamedVersionDescription() {
		return null;
	}

	/**
	 * Nothing to check; supportsCheckingAccessPermission returns false.
	 */
	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor) {
	}

	public boolean canMapToServer(IScmConnectionParameters config) {
		return false;
	}

	public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
	}
}
