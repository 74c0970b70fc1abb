/*
 * Represents one git commit as a changelist. The log entry supplies the id and commit info, and
 * the entry's first parent, if it has one, is the base that getVersions diffs against.
 * getCommitInfo builds the commit info from the entry on first use and caches it. getVersions
 * turns each changed file into a GitVersion. When a parent exists, it runs git diff and git log
 * through the client configuration; for a commit with no parent, it uses the diff parts already
 * carried by the entry.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.util.SmartBearUtils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implements the IScmChangelist interface for Git.
 */
public class GitChangelist implements IScmChangelist {
    protected GitClientConfiguration clientConfig;
    protected LogEntry entry;
    protected String origin;

    protected ScmCommitInfoSimple targetCommitInfo = null;
    protected ScmCommitInfoSimple originCommitInfo = null;

    public GitChangelist(GitClientConfiguration clientConfig, LogEntry entry) {
        this.clientConfig = clientConfig;
        this.entry = entry;
        // Only the first parent is kept, so a merge commit is compared with its first parent only.
        // A null origin sends getVersions down the branch for commits without a parent.
        this.origin = SmartBearUtils.getFirstObject(entry.parents);
    }

    public int compareTo(Object compare) {
        // The argument must be a GitChangelist or the cast throws ClassCastException. Comparing
        // builds and caches the commit info of both sides if it is not cached yet.
        return getCommitInfo().getDate().compareTo(((GitChangelist) compare).getCommitInfo().getDate());
    }

    public IScmClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    public String getId() {
        return entry.commit;
    }

    public IScmCommitInfo getCommitInfo() {
        // The commit info is built lazily and cached; later calls return the same object.
        if (targetCommitInfo == null) {
            targetCommitInfo = entry.toCommitInfo();
        }
        return targetCommitInfo;
    }

    public boolean isAtomic() {
        return true;
    }

    public boolean isPending() {
        return false;
    }

    public void checkAccessPermission(String user, IProgressMonitor monitor)
            throws ScmCommunicationException, ScmAccessControlException {
    }

    public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
        return Lists.<IScmVersion>newArrayList(getVersions());
    }

    public List<GitVersion> getVersions() throws ScmCommunicationException {
        List<GitVersion> versions = Lists.newArrayList();

        List<DiffPart> parts;

        if (origin != null) {
            // The spec is [parent, commit], so the origin side of each part is the parent's file
            // and the target side is this commit's file.
            List<String> diffSpec = Arrays.asList(origin, entry.commit);
            // Runs a one-entry git log on the parent so that originCommitInfo describes the
            // parent, not this commit.
            fillOriginCommitInfo(origin);
            GitDiffCmd diff = new GitDiffCmd(diffSpec);
            parts = clientConfig.runTextCmd(diff);
        } else {
            // Without a parent there is nothing to diff against, so the entry's own parts are used
            // and the commit serves as its own origin info.
            parts = entry.diffs;
            originCommitInfo = entry.toCommitInfo();
        }

        for (DiffPart part : parts) {
            versions.add(new GitVersion(part, this, true));
        }

        return versions;
    }

    private void fillOriginCommitInfo(String commit) throws ScmCommunicationException {
        GitLogCmd originLogCmd = new GitLogCmd(commit, null, 1);
        LogEntry originLog = SmartBearUtils.getFirstObject(clientConfig.runTextCmd(originLogCmd));
        originCommitInfo = originLog.toCommitInfo();
    }

    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }
}
