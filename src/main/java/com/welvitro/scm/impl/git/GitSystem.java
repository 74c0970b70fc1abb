/*
 * Describes git to the client through a single instance and builds its client configurations. Both
 * getClientConfiguration methods find the work-tree top by running GitCommandRepoRoot through
 * CommandLine in a directory. They then wrap that top in a GitClientConfiguration whose
 * ScmCmdRunner runs commands there. When no work tree is found, the first throws
 * ScmConfigurationException and the second returns null. Local commits, commits and diffs are
 * supported; access checks and server mapping are not.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.cmd.impl.ScmCmdRunner;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.scm.impl.newp4.newcli.CommandRunner;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The git system. Its client configuration works on the top of a git work tree, and every git
 * command runs there.
 */
public class GitSystem implements IScmSystem {
    public static final String TOKEN = "git";
    /**
     * The only instance, since the constructor is private.
     */
    public static final GitSystem INSTANCE = new GitSystem();

    /**
     * Server configuration A is the origin URL and B the root commit.
     */
    private static final IScmConnectionParameterLabels CONFIGURATION_LABELS =
            new ScmConnectionParameterLabels("Origin URL", "Root Commit");

    private GitSystem() {
    }

    public String getName() {
        return "Git";
    }

    public String getToken() {
        return TOKEN;
    }

    public Set<String> getTokenAliases() {
        return Collections.emptySet();
    }

    public String getVendorName() {
        return "Open Source";
    }

    public String formatChangelist(String changeId) {
        return changeId;
    }

    public String formatVersion(String versionNumber) {
        return versionNumber;
    }

    /**
     * The origin URL, or the root commit for a repository without origin.
     */
    public String formatClientConfiguration(IScmConnectionParameters params) {
        // defaultIfEmpty falls back to B when A is null or empty, so a repository without an
        // origin shows its root commit.
        return StringUtils.defaultIfEmpty(params.getConfigA(), params.getConfigB());
    }

    /**
     * The work tree is the git-repository option when set, otherwise the one holding the current
     * directory.
     */
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException {
        if (options.getGitRepository() != null) {
            return newClientConfiguration(options.getGitRepository(), options);
        }
        // Without a current-directory option, the search starts from the process's user.dir.
        File directory = options.getCurrentDirectory() != null ? options.getCurrentDirectory() : PathUtils.getDefaultWorkingDirectory();
        try {
            return newClientConfiguration(findTop(directory, options, monitor), options);
        } catch (ScmCommunicationException e) {
            // checkForGetCpErrors gets the first look at the failure, before it becomes a
            // configuration error naming the directory searched.
            GitCommand.checkForGetCpErrors(e);
            throw new ScmConfigurationException("No git work tree found at " + directory + ": " + e.getMessage(), e);
        }
    }

    /**
     * Null when the checkout is not in a git work tree.
     */
    public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException {
        try {
            return newClientConfiguration(findTop(checkout, options, monitor), options);
        } catch (ScmCommunicationException e) {
            GitCommand.checkForGetCpErrors(e);
            // When checkForGetCpErrors returns normally, the failure is read as the checkout not
            // being in a git work tree.
            return null;
        }
    }

    private static File findTop(File directory, IScmOptions options, IProgressMonitor monitor) throws ScmCommunicationException {
        // With no configured executable, the bare name "git" is used, with no directory.
        File gitExe = options.getGitExe() != null ? options.getGitExe() : new File("git");
        GitCommandRepoRoot repoRoot = new GitCommandRepoRoot(gitExe, directory);
        CommandLine.executeCommandLine(repoRoot, monitor != null ? monitor : new NullProgressMonitor());
        // A run that prints no path is turned into the same exception as a failed run, which both
        // callers catch.
        if (repoRoot.getResult() == null) {
            throw new ScmCommunicationException("git printed no work tree");
        }
        return new File(repoRoot.getResult());
    }

    private static GitClientConfiguration newClientConfiguration(File top, IScmOptions options) {
        // The runner is rooted at top, so every git command runs from the work-tree top.
        // Skip-index is on only for Boolean.TRUE, so a null option counts as false. getGitExe may
        // be null and is passed on as is.
        return new GitClientConfiguration(top, new ScmCmdRunner(new CommandRunner(top)),
                Boolean.TRUE.equals(options.getGitSkipIndex()), options.getGitExe());
    }

    public String getLocalAtomicChangelistsText() {
        return "Local Commits";
    }

    public String getSubmittedAtomicChangelistsText() {
        return "Commits";
    }

    public boolean supportsCheckingAccessPermission() {
        // Matches checkAccessPermission, which does nothing.
        return false;
    }

    public boolean supportsLocalAtomicChangelists() {
        return true;
    }

    public boolean supportsDiffs() {
        return true;
    }

    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return CONFIGURATION_LABELS;
    }

    /**
     * Null: versions cannot be named by path and version (getVersion returns null).
     */
    public Tuple<String> getNamedVersionDescription() {
        return null;
    }

    public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
    }

    public boolean canMapToServer(IScmConnectionParameters config) {
        // Git configurations are never mapped to a server, and initializeServer does nothing.
        return false;
    }

    public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
    }
}
