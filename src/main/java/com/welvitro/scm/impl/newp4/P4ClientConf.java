/*
 * Holds one server connection together with its connection info, client spec and change-content
 * trigger flag, and serves as the client configuration that builds changelists, versions and
 * checkouts. Changelist ids are validated here before P4Changelist fetches them, and P4Changelist
 * calls back into this class for host, user, case mode, describe updates and submit. Diff-based
 * changesets are built by running diff2 and then batching fstat queries for each side. A set of
 * small pass-through methods also forwards job, fix, user, opened-file and submit requests to the
 * connection.
 */
package com.welvitro.scm.impl.newp4;

import static com.google.common.collect.Collections2.filter;
import static com.google.common.collect.Lists.transform;
import static com.welvitro.util.NumberUtils.parseInteger;
import static com.welvitro.util.SmartBearUtils.getFirstObject;
import static java.util.Arrays.asList;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.newp4.P4ChangeDescription.P4ChangeInfo;
import com.welvitro.scm.impl.perforce.PerforceSystem;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class P4ClientConf implements IScmClientConfiguration {
	/**
	 * Matches a version spec made only of digits, which getVersion treats as a bare revision
	 * number.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
	private static final Log LOG = LogFactory.getLog(P4ClientConf.class);

	private final IP4Conn conn;
	private final P4ConnectionInfo connectionInfo;
	private final P4ClientSpec clientSpec;
	/**
	 * Read by P4Changelist.getVersions to decide whether pending local files are resolved through
	 * a change-content trigger.
	 */
	private final boolean changeContentTrigger;

	public P4ClientConf(IP4Conn conn, P4ConnectionInfo connectionInfo, P4ClientSpec clientSpec,
			boolean changeContentTrigger) {
		this.conn = conn;
		this.connectionInfo = connectionInfo;
		this.clientSpec = clientSpec;
		this.changeContentTrigger = changeContentTrigger;
	}

	@Override
	public String getDisplayableConfiguration() {
		return "Server Address=" + connectionInfo.serverAddress + "; P4CLIENT=" + clientSpec.client;
	}

	@Override
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version,
			IScmChangelist atomicChange) throws ScmConfigurationException, ScmCommunicationException {
		return new ScmConnectionParameters("", connectionInfo.serverAddress);
	}

	@Override
	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
		LOG.debug(conn.connectionInfo());
		LOG.debug(conn.clientSpec());
		LOG.debug(conn.listCounters());
	}

	@Override
	public String getUserName() {
		return connectionInfo.userName;
	}

	public String getHost() {
		return connectionInfo.clientHost;
	}

	public boolean isCaseSensitive() {
		return "sensitive".equals(connectionInfo.caseHandling);
	}

	@Override
	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
		P4Fstat fstat = conn.fstat(path.getAbsolutePath());
		return new P4Checkout(fstat, fstat.change, conn.clientSpec().client, this, conn);
	}

	/**
	 * Spec element 0 is the depot path and element 1 is the version. A bare number becomes a
	 * revision, so "12" turns into "#12", while something like "@=5" passes through unchanged.
	 * Only the first fstat result is used, and if it has no depot path, the requested path is used
	 * instead.
	 */
	@Override
	public P4Version getVersion(Tuple<String> spec, IProgressMonitor monitor) throws ScmCommunicationException {
		String depotPath = spec.get(0);
		String versionSpec = spec.get(1);
		if (NUMBER_PATTERN.matcher(versionSpec).matches()) {
			versionSpec = "#" + versionSpec;
		}
		P4Fstat fstat = getFirstObject(conn.fstatMulti(asList(Pair.of(depotPath, versionSpec))));
		return new P4Version(conn, fstat, this, null, fstat.depotFile != null ? fstat.depotFile : depotPath, versionSpec);
	}

	@Override
	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}
		
	/**
	 * Each listed change is described again through P4Changelist.getChangelist, so there is one
	 * describe per change, plus a shelved describe for each pending one.
	 */
	@Override
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
		List<P4ChangeDescription> changes = conn.listLocalChanges();
		IScmChangelist[] result = new IScmChangelist[changes.size()];
		int i = 0;
		for (P4ChangeDescription change: changes) {
			result[i] = P4Changelist.getChangelist(this, conn, change.info.change);
			i++;
		}
		return result;
	}

	@Override
	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
		// Rejects "0", negative numbers and any non-numeric id. The literal "default" gets its own
		// message.
		if (parseInteger(id, -1) <= 0) {
			if (P4Changelist.DEFAULT.equals(id)) {
				throw new ScmCommunicationException("The default changelist is not supported. Create a numbered pending changelist and submit that instead.");
			} else {
				throw new ScmCommunicationException("'" + id + "' is not a valid changelist number.");
			}
		}
		return P4Changelist.getChangelist(this, conn, id);
	}

	/**
	 * Applies the same id rules as getChangelist, but returns only the change header from the
	 * connection, with no file lists.
	 */
	public P4ChangeInfo getChangelistInfo(String id, IProgressMonitor monitor) throws ScmCommunicationException {
		if (parseInteger(id, -1) <= 0) {
			if (P4Changelist.DEFAULT.equals(id)) {
				throw new ScmCommunicationException("The default changelist is not supported. Create a numbered pending changelist and submit that instead.");
			} else {
				throw new ScmCommunicationException("'" + id + "' is not a valid changelist number.");
			}
		}
		return conn.getChangelistInfo(id);
	}

	/**
	 * Runs diff2 with the caller's arguments, then fetches fstat for all left files in one call
	 * and all right files in another. An empty side skips its server call. The loop takes one
	 * fstat per non-null side, in diff2 order, so the results are paired with entries by position.
	 */
	public ScmChangeset getChangesetFromDiffArguments(String[] arguments, IProgressMonitor monitor) throws ScmCommunicationException {
		ScmChangeset changeset = new ScmChangeset();
		List<P4Diff2> diff2s = conn.diff2(arguments);

		Collection<Pair<String, String>> leftSpecs = filter(transform(diff2s, new Function<P4Diff2, Pair<String, String>>() {
			@Override
			public Pair<String, String> apply(P4Diff2 diff2) {
				return Pair.of(diff2.leftFile, null);
			}
		}), new Predicate<Pair<String, String>>() {
			@Override
			public boolean apply(Pair<String, String> input) {
				return input.getA() != null;
			}
		});
		Iterator<P4Fstat> left = leftSpecs.isEmpty() ? Lists.<P4Fstat>newArrayList().iterator() : conn.fstatMulti(leftSpecs).iterator();

		Collection<Pair<String, String>> rightSpecs = filter(transform(diff2s, new Function<P4Diff2, Pair<String, String>>() {
			@Override
			public Pair<String, String> apply(P4Diff2 diff2) {
				return Pair.of(diff2.rightFile, null);
			}
		}), new Predicate<Pair<String, String>>() {
			@Override
			public boolean apply(Pair<String, String> input) {
				return input.getA() != null;
			}
		});
		Iterator<P4Fstat> right = rightSpecs.isEmpty() ? Lists.<P4Fstat>newArrayList().iterator() : conn.fstatMulti(rightSpecs).iterator();

		// If only the left side exists, the entry becomes a deletion: previous is the left version
		// and current is a placeholder. If only the right side exists, previous stays null, which
		// marks an addition. If both exist, the right version replaces the placeholder.
		for (P4Diff2 diff2 : diff2s) {
			IScmVersion current = null;
			IScmVersion previous = null;
			if (diff2.leftFile != null) {
				previous = new P4Version(conn, left.next(), this, null, diff2.leftFile,
						P4System.INSTANCE.formatVersion(diff2.leftRevision));
				current = createDeletedVersion(diff2, previous);
			}
			if (diff2.rightFile != null) {
				current = new P4Version(conn, right.next(), this, null, diff2.rightFile,
						P4System.INSTANCE.formatVersion(diff2.rightRevision));
			}
			changeset.addChange(previous, current);
		}
		return changeset;
	}

	/**
	 * Builds an in-memory version that stands for a deleted left file. It has no content and no
	 * local path, reports the left revision, and takes its history and client configuration from
	 * prev.
	 */
	private static final IScmVersion createDeletedVersion(final P4Diff2 diff2, final IScmVersion prev) {
		return new IScmVersion() {
			@Override
			public boolean isLocalVersion() {
				return true;
			}
			@Override
			public String getVersion() {
				return P4System.INSTANCE.formatVersion(diff2.leftRevision);
			}
			@Override
			public File getLocalPath() {
				return null;
			} 
			@Override
			public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
				return prev.getHistory(numVersions, monitor);
			}
			@Override
			public String getFullyQualifiedVersion() {
				// Joins the depot path and the formatted revision directly, with no separator
				// added here.
				return getDepotPath() + getVersion();
			}
			@Override
			public String getDepotPath() {
				return diff2.leftFile;
			}
			@Override
			public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
				return null;
			}
			@Override
			public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
				// Copies id, author, comment and date from the previous version's commit info, but
				// marks the state as DELETING.
				ScmCommitInfoSimple info = new ScmCommitInfoSimple();
				IScmCommitInfo prevInfo = prev.getCommitInfo(monitor);
				info.setAtomicTransactionId(prevInfo.getAtomicTransactionId());
				info.setAuthor(prevInfo.getAuthor());
				info.setComment(prevInfo.getComment());
				info.setDate(prevInfo.getDate());
				info.setState(IScmCommitInfo.State.DELETING);
				return info;
			} 
			@Override
			public IScmClientConfiguration getClientConfiguration() {
				return prev.getClientConfiguration();
			}
		};
	}

	@Override
	public IScmSystem getScmSystem() {
		return PerforceSystem.INSTANCE;
	}

	public boolean isChangeContentTrigger() {
		return changeContentTrigger;
	}

	public Date getJob(String jobName, IProgressMonitor monitor) throws ScmCommunicationException {
		return conn.job(jobName).date;
	}

	public Set<Integer> getFixes(String jobName, IProgressMonitor monitor) throws ScmCommunicationException {
		return conn.fixes(jobName);
	}

	public String submit(String changeId) throws ScmCommunicationException {
		return conn.submit(changeId);
	}

	public void change(String id, String changelistDescription, IProgressMonitor monitor) throws ScmCommunicationException {
		conn.setChangeDescription(id, changelistDescription, monitor);
	}

	/**	Number of files that are in pending default changelist.
	 */
	public int getNumFilesInDefaultChangelist(IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException {
		// Queries the client spec stored at construction, not the one conn.clientSpec() returns.
		List<P4OpenedFile> files = conn.opened(clientSpec.client, "default");
		return files.size();
	}

	public List<P4User> getAllUsers(IProgressMonitor monitor) throws ScmCommunicationException {
		return conn.getUsers();
	}
}
