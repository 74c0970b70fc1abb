/*
 * Describes one connection to a TFS server together with the tf executable and the credentials
 * used to run it. It is the entry point for fetching changesets or shelvesets, finding pending
 * local changes and committing them, and it hands each task to a command class that receives this
 * configuration. Those commands read the executable path and login string back from it on every
 * run. The executable is the only mutable state, because command execution can replace it after
 * auto-detecting tf. Equality and hashing depend only on the connection, so configurations that
 * differ in executable or user still compare equal.
 */
package com.welvitro.scm.impl.tfs;

import com.google.common.base.Objects;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmClientConfigurationWithCommitSupport;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class TfsClientConfiguration implements IScmClientConfiguration, IScmClientConfigurationWithCommitSupport {

	@Override
	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
		// An ID that TfsChangesetName parses as a revision is fetched as a committed changeset;
		// any other ID is passed unchanged as a shelveset name.
		TfsChangesetName tfsChangesetName = new TfsChangesetName(id);
		if (tfsChangesetName.isRevision()) {
			return TfsCommandChangeset.getChangeset(this, tfsChangesetName.getChangeset(), monitor);
		} else {
			return TfsCommandShelvesets.getShelveset(this, id, monitor);
		}
	}

	@Override
	public String getDisplayableConfiguration() {
		return getConnection().getServerSpec() + "; Owner: " + getUserName();
	}

	@Override
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
		List<TfsShelveset> list = TfsCommandShelvesets.getShelvesets(this, monitor);
		return list.toArray(new TfsShelveset[list.size()]);
	}

	@Override
	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
		// Two work units: one for the pending-change query and one for building the checkout,
		// either from the first pending status or, when there is none, from the path alone.
		monitor.beginTask("Finding local checkout for " + path, 2);
		TfsLocalCheckout checkout;
		try {
			TfsStatus status = SmartBearUtils.getFirstObject(TfsCommandStatus.getPendingChanges(this, path, new SubProgressMonitor(monitor,1)));
			if (status != null) {
				checkout = TfsLocalCheckout.fromStatus(this, status, new SubProgressMonitor(monitor,1));
			} else {
				checkout = TfsLocalCheckout.fromPath(this, path, new SubProgressMonitor(monitor,1));
			}
		} catch (ScmUncontrolledFileException e) {
			// A file outside version control yields null rather than an exception.
			return null;
		}
		monitor.done();
		return checkout;
	}

	@Override
	public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
		// The first unit covers the pending-change query; the second is split into one tick per
		// returned status.
		monitor.beginTask("Finding local checkouts in " + directory, 2);
		List<TfsStatus> items = TfsCommandStatus.getPendingChanges(this, directory, new SubProgressMonitor(monitor, 1));
		List<IScmLocalCheckout> modifiedFiles = new ArrayList<IScmLocalCheckout>(items.size());
		IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 1);
		loopMonitor.beginTask("Finding properties of local checkouts", items.size());
		for (TfsStatus item : items) {
			// Only files become checkouts; directory entries are skipped.
			if (!item.isDirectory()) {
				TfsLocalCheckout checkout = TfsLocalCheckout.fromStatus(this, item, new SubProgressMonitor(loopMonitor, 1));
				modifiedFiles.add(checkout);
			}
		}
		loopMonitor.done();
		monitor.done();
		return modifiedFiles;
	}

	@Override
	public IScmSystem getScmSystem() {
		return TfsSystem.INSTANCE;
	}

	@Override
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) throws ScmConfigurationException, ScmCommunicationException {
		// Sources are tried in order: a TFS checkout, then a local version, then a changeset or
		// shelveset, then this configuration. The chosen one is cast to TfsClientConfiguration,
		// and its connection's server spec becomes the connection parameters.
		IScmClientConfiguration clientConfig = null;
		if (checkout instanceof TfsLocalCheckout) {
			clientConfig = checkout.getClientConfiguration();
		} else if (version instanceof TfsLocalVersion) {
			clientConfig = version.getClientConfiguration();
		} else if (atomicChange instanceof TfsChangeset || atomicChange instanceof TfsShelveset) {
			clientConfig = atomicChange.getClientConfiguration();
		} else {
			clientConfig = this;
		}
		return new ScmConnectionParameters(((TfsClientConfiguration)clientConfig).getConnection().getServerSpec());
	}

	@Override
	public String getUserName() {
		// A null or empty user falls back to the operating-system user name; otherwise all leading
		// backslashes are removed, so \build becomes build.
		if (StringUtils.isEmpty(user)) {
			return SystemUtils.USER_NAME;
		}
		return StringUtils.stripStart(user, "\\");
	}

	@Override
	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
		LOG.debug(getDisplayableConfiguration());
	}

	@Override
	public boolean equals(Object x) {
		if (!(x instanceof TfsClientConfiguration)) {
			return false;
		}
		// Only the connection is compared, which matches hashCode using only the connection.
		return Objects.equal(connection, ((TfsClientConfiguration)x).getConnection());
	}

	@Override
	public int hashCode() {
		return connection.hashCode();
	}

	private static final Log LOG = LogFactory.getLog(TfsClientConfiguration.class);
	/**
	 * our TfsConnection
	 */
	private final TfsConnection connection;
	/**
	 * location of the tf[.exe] binary
	 */
	private File tf;

	/**
	 * @param connection The specification of the Tfs server to which this configuration connects.
	 * @param tf File specification for the tf executable
	 */
	public TfsClientConfiguration(TfsConnection connection, File tf, String user, String passwd) {
		super();
		this.connection = connection;
		this.tf = tf;
		this.user = user;
		// The password field is transient, so Java serialization leaves it out.
		this.passwd = passwd;
	}

	/**
	 * retrieves the TfsConnection that identifies our Tfs server
	 * @return The TfsConnection object for the Tfs server
	 */
	public TfsConnection getConnection() {
		return connection;
	}

	/**
	 * retrieves File object for tf executable
	 * @return The File object for the Tfs executable being used.
	 */
	public File getExe() {
		return this.tf;
	}

	/**
	 * commit local changes
	 * @param files The pended files to be committed
	 * @param comment Comment to accompany the commit
	 * @param monitor Progress monitor for the operation
	 */
	@Override
	public void commit(List<File> files, String comment, IProgressMonitor monitor) throws ScmCommunicationException {
		// No check-in notes are ever passed; only the comment goes with the commit.
		String notes = null;
		TfsCommandCheckin checkin = new TfsCommandCheckin(this, files, notes, comment);
		checkin.execute(monitor);
	}

	/**
	 * set location of the tf[.exe] binary
	 * @param tf File specification for the tf executable
	 */
	public void setExe(File tf) {
		ScmUtils.getLog().debug("Using Team Foundation executable " + tf);
		// Commands call getExe each time they build their arguments, so any command run after this
		// uses the new executable.
		this.tf = tf;
	}

	public String getLoginParameters() {
		// With no user, null is returned and commands add no login option. Otherwise the result is
		// the user alone, or user and password joined by a comma when a password is set, e.g.
		// build,pw.
		if (StringUtils.isEmpty(user)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(user);
		if (StringUtils.isNotEmpty(passwd)) {
			sb.append(',').append(passwd);
		}
		return sb.toString();
	}

	/**
	 * The user name of our authenticated user
	 */
	final String user;
	/**
	 * The password of our authenticated user.
	 */
	final transient String passwd;

	public String getPassword() {
		return passwd;
	}

}
