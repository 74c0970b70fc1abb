/*
 * Wraps one numbered changelist on the server as an uploadable change, built by the static factory
 * from a describe call and, for pending changes, a shelved describe. The described file lists
 * decide which path is taken. Submitted changes yield versions at their recorded revisions.
 * Pending changes yield local checkouts, or versions read from the shelf or through a
 * change-content trigger. Access checks, checkouts and commits all go back through the shared
 * connection and client configuration, and the checkout and version lists are computed once and
 * then cached.
 */
package com.welvitro.scm.impl.newp4;

import static com.google.common.collect.Collections2.filter;
import static com.google.common.collect.Lists.newArrayListWithCapacity;
import static com.google.common.collect.Lists.transform;
import static com.google.common.collect.Sets.newHashSet;
import static com.welvitro.util.CompareUtils.compare;
import static com.welvitro.util.NumberUtils.parseInteger;
import static org.apache.commons.lang.StringUtils.defaultString;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.IScmChangeWithCommitSupport;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.impl.newp4.P4ChangeDescription.P4ChangeInfo;
import com.welvitro.scm.impl.newp4.P4ChangeDescription.P4DescribeFile;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class P4Changelist implements IScmChangeWithCommitSupport, IScmCommitInfo {
	private static final Log LOG = LogFactory.getLog(P4Changelist.class);
	private IP4Conn conn;
	private P4ClientConf conf;

	/**
	 * Both lists start null and are filled lazily by getLocalCheckouts and getVersions; later
	 * calls reuse them.
	 */
	private List<P4Checkout> checkouts;
	private List<P4Version> versions;
	/**
	 * A null list, not an empty one, is what hasLocalFiles and hasShelvedFiles treat as having no
	 * files.
	 */
	private List<P4DescribeFile> localChanges;
	private List<P4DescribeFile> shelvedChanges;
	private final P4ChangeInfo change;

	public static final String DEFAULT = "default";

	/**
	 * Issues one describe, plus a second shelved describe only when the status is exactly
	 * "pending"; if that second call returns null, shelvedChanges stays null and hasShelvedFiles
	 * reports false.
	 */
	public static P4Changelist getChangelist(P4ClientConf conf, IP4Conn conn, String id) throws ScmCommunicationException {
		P4ChangeDescription change = conn.describe(id);
		List<P4DescribeFile> localChanges = change.files;
		List<P4DescribeFile> shelvedChanges = null;
		if ("pending".equals(change.info.status)) {
			P4ChangeDescription shelved = conn.describeShelved(change.info.change);
			if (shelved != null)
				shelvedChanges = shelved.files;
		}
		return new P4Changelist(change.info, conn, conf, localChanges, shelvedChanges);
	}

	private P4Changelist(P4ChangeInfo change, IP4Conn conn, P4ClientConf conf,
			List<P4DescribeFile> localChanges, List<P4DescribeFile> shelvedChanges) {
		this.change = change;
		this.conn = conn;
		this.conf = conf;
		this.localChanges = localChanges;
		this.shelvedChanges = shelvedChanges;
	}

	/**
	 * Ids that do not parse as integers count as -1, so for example "default" against "12"
	 * compares -1 with 12 and sorts first.
	 */
	@Override
	public int compareTo(Object o) {
		int mine = parseInteger(change.change, -1);
		int theirs = parseInteger(((P4Changelist)o).change.change, -1);
		return compare(mine, theirs);
	}

	@Override
	public IScmClientConfiguration getClientConfiguration() {
		return conf;
	}

	@Override
	public String getId() {
		return change.change;
	}

	@Override
	public IScmCommitInfo getCommitInfo() {
		return this;
	}

	@Override
	public boolean isAtomic() {
		return true;
	}

	@Override
	public boolean isPending() {
		return change.isPending();
	}

	/**
	 * Only pending changelists are checked; a submitted one passes with no error. For pending ones
	 * the first failing rule wins, in this order: author matches the user, at least one local or
	 * shelved file list exists, then the client, host and lock rules.
	 */
	@Override
	public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmCommunicationException, ScmAccessControlException {
		SubMonitor sub = SubMonitor.convert(monitor, "Check access permission for changelist " + getId(), 1);
		String errorMessage = null;
		if (isPending()) {
			// A system property set to "true" skips only the author comparison; the file and
			// client checks still run.
			boolean disableAuth = Boolean.parseBoolean(System.getProperty("smartbear.internal.p4DisableAuthorCheck", "false"));
			if (!disableAuth && !usersOrClientsEqual(getAuthor(), user)) {
				errorMessage = user + " does not own pending changelist " + getId() + " and therefore cannot upload it.";
			} else if (!hasLocalFiles() && !hasShelvedFiles()) {
				errorMessage = "The pending changelist " + getId() + " has no local or shelved files";
			} else {
				errorMessage = getClientAccessMessage(user);
			}
			sub.worked(1);
		}
		
		sub.done();
		if (errorMessage != null) throw new ScmAccessControlException(errorMessage);
	}

	/**
	 * Returns null when the current client matches the changelist's client, the host is allowed,
	 * and the client is either unlocked or owned by the user; otherwise it returns the message for
	 * the first rule that fails.
	 */
	private String getClientAccessMessage(String user) throws ScmCommunicationException {
		String errorMessage = null;
		if (!usersOrClientsEqual(conn.clientSpec().client, change.client)) {
			errorMessage = "The pending changelist " + getId() + " can only be accessed from it's client. Currently on client: " + conn.clientSpec().client;
		} else if (!isHostAccessible()) {
			errorMessage = "The pending changelist " + getId() + " can only be accessed from the host configured in the client";
		} else if (conn.clientSpec().isLocked && !usersOrClientsEqual(conn.clientSpec().owner, user)) {
			errorMessage = "The client from pending changelist " + getId() + " is locked and can only be accessed by the client's owner";
		}
		return errorMessage;
	}

	private boolean isHostAccessible() throws ScmCommunicationException {
		// A client spec with no host accepts any host; otherwise the host comparison ignores case
		// whatever the server's case mode.
		return conn.clientSpec().host == null || conf.getHost().equalsIgnoreCase(conn.clientSpec().host);
	}

	/**
	 * Case handling follows the server: only the value "sensitive" makes the comparison exact. A
	 * null first argument is not handled.
	 */
	private boolean usersOrClientsEqual(String stringA, String stringB) throws ScmCommunicationException {
		if (conf.isCaseSensitive()) {
			return stringA.equals(stringB);
		} else {
			return stringA.equalsIgnoreCase(stringB);
		}
	}

	/**
	 * Picks one of three sources: a change-content trigger for pending changes with local files,
	 * the shelf when local checkouts are unavailable, or plain submitted revisions. The result is
	 * cached, but when no branch fills it the method returns null and will try again on the next
	 * call.
	 */
	@Override
	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
		if (versions == null) {
			if (hasLocalFiles() && isPending() && conf.isChangeContentTrigger()) {
				List<String> changedPaths;
				try {
					// Asks which files exist at exactly this changelist; when the server reports
					// none, the error is turned into a message about the trigger setup.
					changedPaths = conn.files("@=" + change.change);
				} catch (ScmCommunicationException e) {
					if (e.getMessage().contains("no file(s) at that changelist number"))
						throw new ScmCommunicationException("This trigger must be configured as change-content. Contact your Perforce administrator to perform the change.");
					else throw e;
				}

				versions = newArrayListWithCapacity(changedPaths.size());
				LOG.debug("Change-content trigger: adding versions of pending changelist " + change.change + ". It has " + localChanges.size() + " files");

				// Guava's transform and filter return lazy views, so the predicate runs while
				// fstatMulti iterates the specs. A described file is kept only if that files query
				// listed it.
				Collection<Pair<String, String>> specs = filter(transform(localChanges, new Function<P4DescribeFile, Pair<String, String>>() {
					@Override
					public Pair<String, String> apply(P4DescribeFile file) {
						return Pair.of(file.depotFile, "@=" + change.change);
					}
				}), new Predicate<Pair<String, String>>() {
					@Override
					public boolean apply(Pair<String, String> spec) {
						if (changedPaths.contains(spec.getA())) {
							return true;
						} else {
							if (LOG.isDebugEnabled())
								LOG.debug("Not considering file " + spec.getA() + " to be part of changelist because it isn't listed as modified by 'p4 files'");
							return false;
						}
					}
				});

				for (P4Fstat fstat : conn.fstatMulti(change.client, specs)) {
					versions.add(new P4Version(conn, fstat, conf, change, fstat.depotFile, "@=" + change.change));
				}
			} else if (hasShelvedFiles() && isPending()) {
				// Shelved versions are used only when getLocalCheckouts returns null. That call
				// also fills the checkouts cache, and if it returns a list, versions stays null
				// here.
				List<IScmLocalCheckout> checkouts = getLocalCheckouts(monitor);
				if (checkouts == null) {
					LOG.debug("Adding shelved versions of change " + change.change + ". It has " + shelvedChanges.size() + " files");
					versions = newArrayListWithCapacity(shelvedChanges.size());

					List<Pair<String, String>> specs = transform(shelvedChanges, new Function<P4DescribeFile, Pair<String, String>>() {
						@Override
						public Pair<String, String> apply(P4DescribeFile file) {
							return Pair.of(file.depotFile, null);
						}
					});
					for (P4Fstat fstat : conn.fstatShelvedMulti(change.change, specs)) {
						versions.add(new P4Version(conn, fstat, conf, change, fstat.depotFile, "@=" + change.change));
					}
				}
			} else if (hasLocalFiles() && !isPending()) {
				LOG.debug("Adding versions of change " + change.change + ". It has " + localChanges.size() + " files");
				versions = newArrayListWithCapacity(localChanges.size());

				List<Pair<String, String>> specs = transform(localChanges, new Function<P4DescribeFile, Pair<String, String>>() {
					@Override
					public Pair<String, String> apply(P4DescribeFile file) {
						return Pair.of(file.depotFile, P4System.INSTANCE.formatVersion(file.rev));
					}
				});
				for (P4Fstat fstat : conn.fstatMulti(specs)) {
					versions.add(new P4Version(conn, fstat, conf, change, fstat.depotFile, P4System.INSTANCE.formatVersion(fstat.headRev)));
				}
			}
		}
		if (versions == null) {
			return null;
		} else {
			return Collections.unmodifiableList(versions);
		}
	}

	/**
	 * Returns null, without caching, when the changelist is not pending, has no local file list,
	 * or fails the client access rules for the configured user. Otherwise it builds and caches the
	 * checkout list once.
	 */
	@Override
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
		if (checkouts == null) {
			String cannotGetCheckoutsReason = null;
			if (!isPending()) {
				cannotGetCheckoutsReason = "Cannot get local checkouts from non-pending changelist";
			} else if (!hasLocalFiles()) {
				cannotGetCheckoutsReason = "The changelist does not contain any local files";
			} else {
				cannotGetCheckoutsReason = getClientAccessMessage(conf.getUserName());
			}

			if (cannotGetCheckoutsReason != null) {
				LOG.debug(cannotGetCheckoutsReason);
				return null;
			} else {
				checkouts = newArrayListWithCapacity(localChanges.size());
				Set<String> skipPaths = Collections.emptySet();
				// Unless the client's submit options contain "submitunchanged" (compared in lower
				// case), files the server lists as unchanged are gathered so they can be left out
				// below.
				if (!defaultString(conn.clientSpec().submitOptions).toLowerCase().contains("submitunchanged") && localChanges.size() > 0) {
					skipPaths = newHashSet(conn.listUnchanged());
				}

				List<Pair<String, String>> specs = transform(localChanges, new Function<P4DescribeFile, Pair<String, String>>() {
					@Override
					public Pair<String, String> apply(P4DescribeFile input) {
						return Pair.of(input.depotFile, null);
					}
				});
				List<P4Fstat> fstats = conn.fstatMulti(change.client, specs);

				for (P4Fstat fstat : fstats) {
					// unchanged files are skipped, except those opened with move/add
					if (skipPaths.contains(fstat.clientFile) && P4Fstat.Action.MOVE_ADD != fstat.action) {
						LOG.debug(fstat.clientFile + " skipped since it's unchanged");
					} else {
						// The client path is escaped in place on the fstat record before it is
						// handed to the checkout.
						fstat.clientFile = replaceSpecialCharacters(fstat.clientFile);
						checkouts.add(new P4Checkout(fstat, getId(), getClient(), conf, conn));
					}
				}
			}
		}
		return Collections.unmodifiableList(checkouts);
	}

	@Override
	public com.welvitro.scm.IScmCommitInfo.State getState() {
		return null;
	}

	@Override
	public String getAuthor() {
		return change.user;
	}

	@Override
	public Date getDate() {
		return change.time;
	}

	@Override
	public String getComment() {
		return change.desc;
	}

	@Override
	public String getAtomicTransactionId() {
		return change.change;
	}

	public String getClient() {
		return change.client;
	}

	/**
	 * Replaces the changelist description only when a comment is given, and always does so before
	 * the submit so that the submit uses the new text.
	 */
	@Override
	public void commit(String comment, IProgressMonitor monitor) throws ScmCommunicationException {
		if (comment != null) {
			conf.change(change.change, comment, monitor);
		}
		conf.submit(change.change);
	}

	/**
	 * True for any non-null list, even an empty one.
	 */
	public boolean hasShelvedFiles() {
		return shelvedChanges != null;
	}

	public boolean hasLocalFiles() {
		return localChanges != null;
	}

	/**
	 * Percent-escapes the four characters that carry special meaning in file specs. The
	 * LinkedHashMap keeps "%" first so later escapes are not escaped again: "a@b%c" becomes
	 * "a@b%25c" and then "a%40b%25c". The "*" key is written as a regex, because replaceAll treats
	 * keys as patterns.
	 */
	private String replaceSpecialCharacters(String str) {
		Map<String, String> replaceMap = new LinkedHashMap<String, String>();
		replaceMap.put("%", "%25");
		replaceMap.put("@", "%40");
		replaceMap.put("#", "%23");
		replaceMap.put("\\*", "%2A");

		for (Map.Entry<String, String> entry : replaceMap.entrySet())
			str = str.replaceAll(entry.getKey(), entry.getValue());
		return str;
	}
}
