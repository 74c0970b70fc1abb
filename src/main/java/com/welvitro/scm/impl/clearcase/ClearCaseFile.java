/*
 * Represents one ClearCase element in a local view and answers history, activity-diff and
 * branch-predecessor queries by running ClearCase command-line tools (describe, lshistory,
 * lsvtree, find) and turning the version strings they report into file revisions. The describe
 * result is cached once per instance in commitInfo, and the synched version and checked-out state
 * are read from it. History and activity queries convert their version lists through
 * getScmFileRevisions, which maps checked-out versions to the local working copy and all others to
 * ClearCaseRevision. setTestData pre-fills the cache and the lshistory output so queries run
 * without invoking the tool.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmFileRevisionLocal;
import com.welvitro.scm.impl.common.ScmLocalServerFile;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ClearCaseFile extends ScmLocalServerFile {
	private final String serverPath;
	private ClearCaseCommitInfo commitInfo;
	/**
	 * When non-null, getContentHistory parses these stored lshistory lines instead of running the
	 * command; only setTestData sets it.
	 */
	private String[] lshistoryCache; // for unit testing

	ClearCaseFile(ClearCaseClientConfiguration clientConfig, File localPath, String serverPath) {
		super(clientConfig, localPath);
		this.serverPath = serverPath;
	}

	@Override
	public String getDepotPath() {
		return serverPath;
	}
	
	@Override
	public ClearCaseClientConfiguration getClientConfiguration() {
		return (ClearCaseClientConfiguration) super.getClientConfiguration();
	}

	public IScmFileRevision getLocalRevision(IProgressMonitor monitor) throws ScmCommunicationException {
		return getLocalRevision();
	}

	private IScmFileRevision getLocalRevision() {
		// A checked-out version has no repository revision, so it is represented by the local
		// working copy.
		return new ScmFileRevisionLocal(this, 2);
	}

	public String getSynchedVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		return getCommitInfo(monitor).synchedVersion();
	}

	public boolean isCheckedOut(IProgressMonitor monitor) throws ScmCommunicationException {
		return getCommitInfo(monitor).isCheckedOut();
	}

	public List<? extends IScmFileRevision> getHistory(String revision, int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException {
		// Two work units: one for resolving the starting revision, one for loading history;
		// worked(1) keeps the total consistent when the caller already supplies a revision.
		monitor.beginTask("Load ClearCase version history", 2);
		// A null revision means history starts at the version the view is synched to, which costs
		// a describe call the first time.
		if (revision == null) {
			revision = getSynchedVersion(new SubProgressMonitor(monitor, 1));			
		}
		else {
			monitor.worked(1);
		}
		List<ClearCaseVersion> versions = getContentHistory(revision, numRevisionsWanted, new SubProgressMonitor(monitor, 1));
		monitor.done();
		
		return getScmFileRevisions(versions);
	}
	
	List<ClearCaseVersion> getContentHistory(String revision, int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException {
		List<ClearCaseVersion> versions;
		// The cached output goes through the same parser as live lshistory output, with the same
		// revision and count limits.
		if (lshistoryCache != null) {
			versions = new ArrayList<ClearCaseVersion>(lshistoryCache.length);
			ClearCaseCommandLsHistory.getVersionsFromOutput(versions, lshistoryCache, revision, numRevisionsWanted);
		}
		else {
			versions = ClearCaseCommandLsHistory.getContentHistory(getClientConfiguration(), getLocalPath(), revision, numRevisionsWanted, monitor);
		}
		return versions;
	}
	
	/**
	 * Returns "<stream>/LATEST" for the branch that lsvtree matches to the default deliver stream,
	 * or null when there is no default stream or no branch matches; a matched value /main/int
	 * becomes /main/int/LATEST.
	 */
	private String getIntegrationLatest(IProgressMonitor monitor) throws ScmCommunicationException {
		String latest = null;
		monitor.beginTask("Querying latest version on integration branch", 100);

		String defaultStream = getClientConfiguration().getDefaultDeliverStream(new SubProgressMonitor(monitor, 50));
		if (StringUtils.isNotEmpty(defaultStream)) {
			ClearCaseCommandLsvtree cmdLsvtree = new ClearCaseCommandLsvtree(getClientConfiguration(), getLocalPath().getPath());
			CommandLine.executeCommandLine(cmdLsvtree, new SubProgressMonitor(monitor, 50));
			
			String stream = cmdLsvtree.matchVersion(defaultStream);
			if (stream != null) {
				latest = PathUtils.joinPaths(stream, "LATEST", '/');
				ScmUtils.getLog().debug("Using LATEST version " + latest + " from stream " + stream);
			}
		}
		else {
			// Accounts for the 50 units of the skipped lsvtree step so the task still totals 100.
			monitor.worked(50);
		}
		monitor.done();
		return latest;
	}
	
	/**
	 * Merges the versions every activity holds for this element, dropping duplicates through
	 * ClearCaseVersion equality, then sorts by its natural order and reverses. Index 0 is
	 * therefore the greatest version and the last index the smallest, which getActivityChanges
	 * treats as newest and oldest.
	 */
	String[] getActivityVersions(ClearCaseActivity[] activities) {
		HashSet<ClearCaseVersion> set = new HashSet<ClearCaseVersion>();
		for (ClearCaseActivity activity : activities) {
			ClearCaseVersion[] versions = activity.getVersions(getLocalPath().getPath());
			for (ClearCaseVersion version : versions) {
				set.add(version);				
			}
		}
		
		ClearCaseVersion[] versions = set.toArray(new ClearCaseVersion[set.size()]);
		Arrays.sort(versions);
		
		String[] versionNames = new String[versions.length];
		for (int i = 0; i < versions.length; i++) {
			// return versions in descending order
			versionNames[i] = versions[versions.length - 1 - i].getVersionString();
		}
		
		if (ScmUtils.getLog().isDebugEnabled()) {
			ScmUtils.getLog().debug("Activity versions for  " + getLocalPath() + ":");
			ScmUtils.getLog().debug(StringUtils.join(versionNames, ", "));
		}
		
		return versionNames;
	}

	/**
	 * Variant that uses already captured lsvtree output and an already found LATEST version
	 * instead of running commands. A predecessor is set only when a default stream exists, a
	 * branch matches and actualLatest is given; with stream /main/int and actualLatest /main/dev/4
	 * the comparison is /main/int/LATEST against /main/dev/LATEST, so it throws.
	 */
	List<? extends IScmFileRevision> getActivityChanges(ClearCaseActivity[] activities, String[] lsvtreeOutput, String actualLatest) throws ScmCommunicationException {
		ClearCaseVersion predecessor = null;

		String defaultStream = getClientConfiguration().getDefaultDeliverStream(new NullProgressMonitor());
		if (defaultStream != null) {
			ClearCaseCommandLsvtree cmdLsvtree = new ClearCaseCommandLsvtree(getClientConfiguration(), getLocalPath().getPath());
			cmdLsvtree.processStdout(lsvtreeOutput, new NullProgressMonitor());

			String stream = cmdLsvtree.matchVersion(defaultStream);
			if (stream != null && actualLatest != null) {
				String integrationLatest = PathUtils.joinPaths(stream, "LATEST", '/');
				if (!integrationLatest.equals(PathUtils.joinPaths(PathUtils.getParentPath(actualLatest), "LATEST", '/'))) {
					throw new ScmCommunicationException("LATEST version does not match");
				}
				predecessor = new ClearCaseVersion(actualLatest);
			}
		}

		return getActivityChanges(getActivityVersions(activities), predecessor, new NullProgressMonitor());
	}

	/**
	 * With diffIntegration the newest activity version is compared with the latest version on the
	 * integration branch; otherwise, or when that lookup finds nothing, with the predecessor of
	 * the oldest activity version. Progress splits 25 for the stream lookup, 25 for find and 50
	 * for the history query.
	 */
	public List<? extends IScmFileRevision> getActivityChanges(ClearCaseActivity[] activities, boolean diffIntegration, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Querying file changes from activities", 100);
		ClearCaseVersion predecessor = null;
		if (diffIntegration) {
			String integrationLatest = getIntegrationLatest(new SubProgressMonitor(monitor, 25));
			if (integrationLatest != null) {
				String latest = findLatest(integrationLatest, new SubProgressMonitor(monitor, 25));
				// A blank find result leaves predecessor null, so the branch-history fallback
				// below is used.
				if (StringUtils.isNotBlank(latest)) {
					predecessor = new ClearCaseVersion(latest);
				}
			}
			else {
				// Accounts for the 25 units of the skipped find step.
				monitor.worked(25);
			}
		}
		else {
			monitor.worked(50);
		}
		List<? extends IScmFileRevision> activityChanges = getActivityChanges(getActivityVersions(activities), predecessor, new SubProgressMonitor(monitor, 50));
		monitor.done();
		return activityChanges;
	}
	
	/**
	 * Always returns exactly two entries, the newest activity version followed by its predecessor,
	 * and throws when the activity holds no versions of this element.
	 */
	List<? extends IScmFileRevision> getActivityChanges(String[] activityVersions, ClearCaseVersion predecessor, IProgressMonitor monitor) throws ScmCommunicationException {
		if (ArrayUtils.isEmpty(activityVersions)) {
			throw new ScmCommunicationException("No versions in activity for " + getLocalPath());
		}
		
		String versionNewer = activityVersions[0];
		
		if (predecessor == null) {
			String targetVersion = activityVersions[activityVersions.length - 1];
			// only get one predecessor on the branch
			List<ClearCaseVersion> history = getContentHistory(targetVersion, 2, monitor);
			if (history.size() > 1) {
				predecessor = history.get(1);
			}
			else {
				// Without earlier history, the predecessor becomes the version that getMainZero
				// derives from the newest version string.
				predecessor = new ClearCaseVersion(ClearCaseVersion.getMainZero(versionNewer));
			}
		}
		
		List<ClearCaseVersion> versions  = new ArrayList<ClearCaseVersion>(2);
		
		versions.add(new ClearCaseVersion(versionNewer));
		versions.add(predecessor);
		
		return getScmFileRevisions(versions);
	}

	public IScmFileRevision getBranchPredecessor(String branchName, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Finding branch predecessor", 2);
		
		final ClearCaseVersion branchVersion;
		// Blank names and names starting with "pre" are resolved from the element's own history
		// rather than by looking up a named branch.
		if (StringUtils.isBlank(branchName) || branchName.startsWith("pre")) {
			ClearCaseVersion headVersion = new ClearCaseVersion(getSynchedVersion(new SubProgressMonitor(monitor, 1)));
			// A negative ordinal requests unbounded history; otherwise two more entries than the
			// ordinal are requested, and the MAX_VALUE - 2 check keeps the addition from
			// overflowing. Ordinal 5 asks for 7 entries.
			int numVersions = headVersion.getOrdinal();
			if (numVersions < 0) {
				numVersions = Integer.MAX_VALUE;
			}
			else if (numVersions < Integer.MAX_VALUE - 2) {
				numVersions += 2;
			}
			List<ClearCaseVersion> versions = getContentHistory(headVersion.getVersionString(), numVersions, new SubProgressMonitor(monitor, 1));
			branchVersion = ClearCaseCommandLsHistory.findBranchPredecessor(versions, headVersion.getBranch());
		}
		else {
			// The lookup gets both work units because the synched-version step is skipped.
			branchVersion = ClearCaseCommandLsHistory.getBranchVersion(getClientConfiguration(), getLocalPath(), branchName, new SubProgressMonitor(monitor, 2));
		}
		
		monitor.done();
		
		// Null when no branch predecessor was found, so callers must handle a null result.
		if (branchVersion == null) {
			return null;
		}
		else {
			return new ClearCaseRevision(this, new ClearCaseScmVersion(this, branchVersion));
		}
	}

	/**
	 * Keeps the order and size of the input list; null entries stay null in the output.
	 */
	private List<IScmFileRevision> getScmFileRevisions(List<ClearCaseVersion> versions) {
		if (versions.isEmpty()) {
			return Collections.emptyList();
		}
		
		final List<IScmFileRevision> revisions = new ArrayList<IScmFileRevision>(versions.size());
		for (ClearCaseVersion version : versions) {
			final IScmFileRevision revision;
			if (version == null) {
				revision = null;
			}
			else if (version.isCheckedOut()) {
				revision = getLocalRevision();
			}
			else {
				revision = new ClearCaseRevision(this, new ClearCaseScmVersion(this, version));
			}
			revisions.add(revision);
		}
		return revisions;
	}
	
	/**
	 * Runs describe only on the first call and reuses the result afterwards; synchronized so
	 * concurrent callers share one run. If the command throws, commitInfo stays null and the next
	 * call tries again.
	 */
	synchronized ClearCaseCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		if (commitInfo == null) {
			ClearCaseCommandDescribe cmd = new ClearCaseCommandDescribe(getClientConfiguration(), getLocalPath());
			CommandLine.executeCommandLine(cmd, monitor);
			commitInfo = cmd.getCommitInfo();
		}
		return commitInfo;
	}
	
	/**
	 * The commit info carries only the version and predecessor, with the current time as its date.
	 */
	void setTestData(String version, String predecessorVersion, String[] lshistoryCache) {
		this.commitInfo = new ClearCaseCommitInfo(null, new Date(), null, version, predecessorVersion, null);
		this.lshistoryCache = lshistoryCache;
	}

	/**
	 * Runs find for the given LATEST selector and returns the parsed version string, which callers
	 * check for blank.
	 */
	private String findLatest(String latest, IProgressMonitor monitor) throws ScmCommunicationException {
		ClearCaseCommandFind query = new ClearCaseCommandFind(this, latest);
		CommandLine.executeCommandLine(query, monitor);
		return query.parseVersion();
	}
}
