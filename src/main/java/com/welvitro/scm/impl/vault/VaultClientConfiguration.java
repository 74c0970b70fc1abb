/*
 * Vault implementation of the client configuration, wrapping a VaultServerConnection that is
 * logged in during construction. The local checkout and modified files queries both go through
 * VaultChange.getChangeSetFromPath and wrap each change in a VaultLocalCheckout. Changelist and
 * version lookups return null here, and logStatus only advances the monitor.
 */
package com.welvitro.scm.impl.vault;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class VaultClientConfiguration implements IScmClientConfiguration
{
	private final VaultServerConnection connection;

	public VaultClientConfiguration(VaultServerConnection connection, IProgressMonitor monitor) throws ScmConfigurationException
	{
		// Login happens before the field is set, so a failed login throws and no configuration
		// object is created.
		VaultCommands.login(connection, monitor);
		this.connection = connection;
	}

	@Override
	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	@Override
	public String getDisplayableConfiguration()
	{
		// A non-blank profile name is shown as is; otherwise, the text is formatted from the
		// server URL and repository name.
		if (StringUtils.isNotBlank(connection.getProfileName()))
			return connection.getProfileName();
		return VaultSystem.INSTANCE.formatClientConfiguration(new ScmConnectionParameters(connection.getServerUrl(), connection.getRepositoryName()));
	}

	@Override
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	@Override
	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException
	{
		final List<VaultChange> changes = VaultChange.getChangeSetFromPath(this, path, monitor);
		// For a single path, only the first change found is used; an empty list gives null.
		if (changes.size() > 0)
			return new VaultLocalCheckout(this, changes.get(0));
		return null;
	}

	@Override
	public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	@Override
	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("Query current changeset", 100);
		// The query gets 75 of the 100 units; the remaining 25 are reported after the changes are
		// wrapped.
		final List<VaultChange> changes = VaultChange.getChangeSetFromPath(this, directory, new SubProgressMonitor(monitor, 75));
		List<IScmLocalCheckout> checkouts = new ArrayList<>();
		for (VaultChange change : changes)
			checkouts.add(new VaultLocalCheckout(this, change));
		monitor.worked(25);
		monitor.done();
		return checkouts;
	}

	@Override
	public IScmSystem getScmSystem()
	{
		return VaultSystem.INSTANCE;
	}

	@Override
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout localCheckout, IScmVersion version, IScmChangelist changelist) throws ScmConfigurationException, ScmCommunicationException
	{
		// The arguments are not consulted. defaultString turns a null URL or repository name into
		// an empty string.
		return new ScmConnectionParameters(StringUtils.defaultString(connection.getServerUrl()), StringUtils.defaultString(connection.getRepositoryName()));
	}

	@Override
	public String getUserName()
	{
		return connection.getUserName();
	}

	@Override
	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("Logging Vault information", 100);
		monitor.worked(100);
		monitor.done();
	}

	public VaultServerConnection getConnection()
	{
		return connection;
	}
}
