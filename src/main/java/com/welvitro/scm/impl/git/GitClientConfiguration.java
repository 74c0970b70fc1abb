/*
 * Holds the settings for one git checkout and runs every git command the git classes issue.
 * runTextCmd and runStreamCmd point each command at the configured git binary, when one is set,
 * and pass it to the shared command runner. On top of these two methods it answers queries about
 * branches, upstreams, the user name and server parameters. It builds local checkouts and
 * modified-file lists from diffs against HEAD or the index, and turns the commits between an
 * upstream and the current branch into changelists. It also builds a changeset from arbitrary git
 * diff arguments. The upstream map is read once and then reused for the life of the object.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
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
import com.welvitro.scm.cmd.impl.ScmCmdRunner;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Implements the IScmClientConfiguration for Git.
 */
public class GitClientConfiguration implements IScmClientConfiguration {
    private static final Log LOG = LogFactory.getLog(GitClientConfiguration.class);

    ScmCmdRunner scmRunner;
    public File checkout;
    /**
     * When true, diffs compare the working tree with HEAD; when false, they compare the index with
     * HEAD. See skipIndexDiffPrefix.
     */
    boolean skipIndex;
    /**
     * Stays null until getUpstream first needs it, then holds the for-each-ref result for good, so
     * refs created later are not seen.
     */
    Map<String, String> upstreams = null;
    /**
     * When null, each command keeps its default executable name "git".
     */
    File gitExe;

    public GitClientConfiguration(File checkout) {
        // Sets only the checkout; the runner stays null and skipIndex stays false.
        this.checkout = checkout;
    }

    public GitClientConfiguration(File checkout, ScmCmdRunner scmCmdRunner, boolean skipIndex, File gitExe) {
        this.checkout = checkout;
        this.scmRunner = scmCmdRunner;
        this.skipIndex = skipIndex;
        this.gitExe = gitExe;
    }

    <R, C extends GitTextCmd<R>> R runTextCmd(C cmd) throws ScmCommunicationException {
        if (gitExe != null) {
            // Replaces the command's default executable name with the absolute path of the
            // configured binary, before the runner starts the process.
            cmd.exe = gitExe.getAbsolutePath();
        }
        return scmRunner.run(cmd);
    }

    <R, C extends GitStreamCmd<R>> R runStreamCmd(C cmd) throws ScmCommunicationException {
        if (gitExe != null) {
            cmd.exe = gitExe.getAbsolutePath();
        }
        return scmRunner.run(cmd);
    }

    public String getDisplayableConfiguration() {
        return "GIT_DIR=" + checkout.getAbsolutePath();
    }

    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout,
                                                           IScmVersion version, IScmChangelist atomicChange) throws ScmConfigurationException, ScmCommunicationException {
        ScmConnectionParameters connectionParams = new ScmConnectionParameters();

        String originUrl = null;
        try {
            // The origin URL is optional. A failing git config only logs a warning and leaves
            // configA null.
            originUrl = SmartBearUtils.getFirstObject(runTextCmd(new GitConfigCmd(Collections.singletonList("remote.origin.url"))));
        } catch (ScmCommunicationException e) {
            LOG.warn("Error reading 'remote.origin.url' from config", e);
        }

        connectionParams.setConfigA(originUrl);
        // The root commit reachable from HEAD identifies the repository in configB. Unlike the
        // URL, a failure here is passed on to the caller. If there are several root commits, only
        // the first one listed is used.
        String firstCommit = SmartBearUtils.getFirstObject(runTextCmd(new GitRevListCmd("--max-parents=0", "HEAD", "--")));
        connectionParams.setConfigB(firstCommit);

        return connectionParams;
    }

    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
    }


    public List<String> listBranches(IProgressMonitor monitor) throws ScmCommunicationException {
        // Both this method and ambientBranch run the same branch-listing command. This one returns
        // the tuple's second element, and ambientBranch returns the first.
        return runTextCmd(new GitListBranchesCmd()).getB();
    }

    public String ambientBranch(IProgressMonitor monitor) throws ScmCommunicationException {
        return runTextCmd(new GitListBranchesCmd()).getA();
    }

    public String getUpstream(String branch, IProgressMonitor monitor) throws ScmCommunicationException {
        if (upstreams == null) {
            upstreams = runTextCmd(new GitFindUpstreamsCmd());
        }

        // Tries the name as given and then under each ref namespace. For "main" the keys are
        // "main", "refs/main", "refs/tags/main", "refs/heads/main" and "refs/remotes/main", and
        // the first hit wins.
        for (String prefix : Arrays.asList("", "refs/", "refs/tags/", "refs/heads/", "refs/remotes/")) {
            String upstream = upstreams.get(prefix + branch);
            if (upstream != null) {
                return upstream;
            }
        }

        // As a last resort the name is read as a remote: "origin" looks up
        // "refs/remotes/origin/HEAD". The result is null if nothing matches.
        return upstreams.get("refs/remotes/" + branch + "/HEAD");
    }

    public String getUserName() {
        GitConfigCmd cmd = new GitConfigCmd(Collections.singletonList("user.name"));
        try {
            // Only a failing git config falls back to the operating system's user name. On success
            // the first line of the command's output is the name.
            runTextCmd(cmd);
        } catch (ScmCommunicationException e) {
            return SystemUtils.USER_NAME;
        }
        return cmd.result().get(0);
    }

    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        /* diff the path against HEAD, from the working tree or from the index depending on skipIndex */
        List<String> diffSpec = ImmutableList.<String>builder().addAll(skipIndexDiffPrefix()).add(path.getPath()).build();
        // Diffs just this path against HEAD, taking the working-tree or index side according to
        // skipIndex.
        List<DiffPart> parts = runTextCmd(new GitDiffCmd(diffSpec));

        /* we need the log object anyway, if we have to construct a IScmLocalCheckout */
        LogEntry log = SmartBearUtils.getFirstObject(runTextCmd(new GitLogCmd("HEAD", Collections.singletonList(path), 1)));

        // Exactly one diff part means the file has local changes. Any other count, including zero
        // for an unchanged file, takes the unmodified route below.
        if (parts.size() != 1) {
            if (log == null) {
                // If no commit on HEAD touches the path, there is no base version and null is
                // returned.
                return null;
            }

            // Expands the latest commit that touched the path into its versions, so the version
            // for this file can serve as the unmodified base.
            GitChangelist changelist = new GitChangelist(this, log);
            GitVersion baseVersion = null;
            List<GitVersion> versions = changelist.getVersions();
            LOG.info("Path: " + path.getAbsolutePath() + "\n");
            // Note:versions.depot.path is a relative path (full path minus the git checkout directory)
            // we want to compare the full path of the entered file to the relative path of each version...
            // this block of code will try converting each version.depot.path to a full path and compare that to
            // path.getAbsolutePath()
            for (GitVersion version : versions) {
                // For example, with the checkout at /repo and the depot path src/A.java, this
                // gives /repo/src/A.java, which must equal the absolute form of the path passed
                // in. A relative path is resolved against the process working directory, not the
                // checkout.
                File pathTesterFull = new File(checkout.getAbsolutePath(), version.getDepotPath());
                LOG.debug("Potential Full Path: " + pathTesterFull);
                if (path.getAbsolutePath().equals(pathTesterFull.getAbsolutePath())) {
                    LOG.debug("Found full path version: " + pathTesterFull.getAbsolutePath() + "\n");
                    baseVersion = version;
                    break;
                }
            }
            if (baseVersion == null) {
                // The commit touched the path but none of its versions maps back to it, so the
                // lookup fails instead of returning a checkout without a base.
                throw new ScmCommunicationException("Unable to find path for: " + path);
            }
            return new GitLocalCheckoutUnmodified(this, baseVersion, path);
        }

        // The single changed file is paired with the last commit that touched it.
        return new GitLocalCheckout(this, parts.get(0), log);
    }

    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }

    private List<String> skipIndexDiffPrefix() {
        if (skipIndex) {
            // Compares the working tree with HEAD, so staged and unstaged edits both show. The
            // trailing "--" keeps GitDiffCmd from adding another one.
            return Arrays.asList("HEAD", "--");
        } else {
            // Compares the index with HEAD, so only staged edits show.
            return Arrays.asList("--cached", "--");
        }
    }

    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        // Every modified file is given the same HEAD log entry as its base commit.
        LogEntry head = SmartBearUtils.getFirstObject(runTextCmd(new GitLogCmd("HEAD", null, 1)));

        List<String> diffSpec = Lists.newArrayList(skipIndexDiffPrefix());
        diffSpec.add(directory.getAbsolutePath());
        GitDiffCmd diff = new GitDiffCmd(diffSpec);

        List<DiffPart> parts = runTextCmd(diff);

        List<IScmLocalCheckout> modified = Lists.newArrayList();
        for (DiffPart part : parts) {
            modified.add(new GitLocalCheckout(this, part, head));
        }

        return modified;
    }

    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
        // Progress is split into ticks: 10 for the branch, 10 for the upstream and 10 for
        // rev-list. The rest is then reset to one tick per commit.
        SubMonitor mon = SubMonitor.convert(monitor, 100);

        try {
            String head = ambientBranch(mon.newChild(10));
            if (head == null) {
                // A null branch, such as on a detached HEAD, or a missing upstream yields null
                // rather than an empty array.
                return null;
            }
            String upstream = getUpstream(head, mon.newChild(10));
            if (upstream == null) {
                return null;
            }

            // "upstream..head" lists the commits reachable from the branch but not from its
            // upstream. For "refs/remotes/origin/main..main", these are the local commits not yet
            // pushed.
            List<String> revs = runTextCmd(new GitRevListCmd(upstream + ".." + head));
            mon.worked(10);
            IScmChangelist[] result = new IScmChangelist[revs.size()];
            mon.setWorkRemaining(revs.size());
            int i = 0;
            for (String rev : revs) {
                // Each commit costs one more git log run. Changelists keep the order in which
                // rev-list prints the commits.
                result[i++] = getChangelist(rev, mon.newChild(1));
            }

            return result;
        } finally {
            // Marks the monitor done on every exit: normal return, early null return or exception.
            mon.done();
        }
    }

    public IScmChangelist getChangelist(String revspec, IProgressMonitor monitor) throws ScmCommunicationException {
        GitLogCmd cmd = new GitLogCmd(revspec, null, 1);
        runTextCmd(cmd);
        // The result is read from the command object after the run. An unknown revspec gives no
        // entry and ends in an exception.
        LogEntry entry = SmartBearUtils.getFirstObject(cmd.result());
        if (entry == null) {
            throw new ScmCommunicationException("No commit found for " + revspec);
        }
        return new GitChangelist(this, entry);
    }

    public IScmSystem getScmSystem() {
        return GitSystem.INSTANCE;
    }

    public ScmChangeset getChangesetFromDiffs(String userLogin, List<String> userDiffArgs,
                                              IProgressMonitor monitor) throws ScmCommunicationException {
        // A diff built from raw arguments has no commit metadata, so authors and comments are
        // always empty sets.
        ScmChangeset cs = new ScmChangeset() {

            @Override
            public Set<String> getAuthors() {
                return Collections.emptySet();
            }

            @Override
            public Set<String> getComments() {
                return Collections.emptySet();
            }

        };

        GitDiffCmd diffCmd = new GitDiffCmd(userDiffArgs);
        List<DiffPart> diffs = runTextCmd(diffCmd);

        for (DiffPart part : diffs) {
            IScmVersion target = null;
            IScmVersion origin = null;

            // An added file has no origin content and keeps a null origin. Versions are keyed by
            // blob hash and marked CONTROLLED.
            if (part.hasOriginContent()) {
                ScmCommitInfoSimple info = new ScmCommitInfoSimple();
                info.setState(IScmCommitInfo.State.CONTROLLED);
                origin = new GitDiffVersion(this, part.origin.path, part.origin.hash, info);
            }

            if (part.hasTargetContent()) {
                ScmCommitInfoSimple info = new ScmCommitInfoSimple();
                info.setState(IScmCommitInfo.State.CONTROLLED);

                target = new GitDiffVersion(this, part.target.path, part.target.hash, info);
            } else {
                // For a deleted file, the target is a deletion marker that reuses the origin's
                // path.
                target = deleteOf(origin);
            }

            cs.addChange(origin, target);
        }

        return cs;
    }

    public IScmVersion deleteOf(final IScmVersion prev) {
        // The marker has an empty version string, an empty byte array as content, and DELETING
        // state. Its history is itself followed by the deleted version.
        return new IScmVersion() {
            public IScmClientConfiguration getClientConfiguration() {
                return GitClientConfiguration.this;
            }

            public String getDepotPath() {
                return prev.getDepotPath();
            }

            public String getVersion() {
                return "";
            }

            public String getFullyQualifiedVersion() {
                return getVersion();
            }

            public File getLocalPath() {
                return null;
            }

            public boolean isLocalVersion() {
                return false;
            }

            public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
                ScmCommitInfoSimple info = new ScmCommitInfoSimple();
                info.setState(IScmCommitInfo.State.DELETING);
                return info;
            }

            public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
                // Return empty array
                return new byte[0];
            }

            public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
                return Arrays.asList(this, prev);
            }
        };
    }

    public String getMergeBase(String branch, String upstream) throws ScmCommunicationException {
        // Returns the first line of output from the merge-base command.
        return SmartBearUtils.getFirstObject(runTextCmd(new GitShowBranchMergeBase(branch, upstream)));
    }

}
