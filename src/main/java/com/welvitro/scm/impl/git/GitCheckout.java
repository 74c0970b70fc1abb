/*
 * Represents one local file in a git working tree as a checkout. Its state and client
 * configuration are fixed at construction. The base version and the depot path are computed on
 * first request and cached in fields, so later calls reuse them without asking git again. The file
 * is always reported as modified, and its content is read straight from disk.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.FileMath;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class GitCheckout implements IScmLocalCheckout {

    private final File localPath;
    private final IScmCommitInfo.State state;
    /**
     * Null until getBaseVersion first runs. After that it is reused, so later changes to the
     * repository are not reflected.
     */
    private GitVersion baseVersion;
    private final GitClientConfiguration gitClientConfiguration;
    private String depoPath;

    GitCheckout(File localPath, IScmCommitInfo.State state, GitClientConfiguration gitClientConfiguration) {
        this.localPath = localPath;
        this.state = state;
        this.gitClientConfiguration = gitClientConfiguration;
    }

    public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
        if (null == baseVersion) {
            // The configuration supplies the hash prefix for this path, which becomes the cached
            // base version.
            String hashPrefix = gitClientConfiguration.getRepositoryHashPrefix( localPath, monitor );
            baseVersion = new GitVersion( localPath, hashPrefix
                    , gitClientConfiguration );
        }
        return baseVersion;
    }

    public IScmClientConfiguration getClientConfiguration() {
        return gitClientConfiguration;
    }

    public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
        // Computed once from the configured repository root and the local path through FileMath,
        // then returned unchanged on later calls.
        if (null == depoPath) {
            File gitRepoRoot = gitClientConfiguration.getGitRepository();
            File relative = FileMath.getRelativeFile(gitRepoRoot, localPath);
            depoPath = relative.getPath();
        }
        return depoPath;
    }

    public File getLocalPath() {
        return localPath;
    }

    public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
        // No local version name is reported for git checkouts.
        return null;
    }

    public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
        return state;
    }

    public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
        // always reported as modified
        return true;
    }

    public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        // Reads the file on disk through ScmUtils, passing maxContentSize and the monitor along.
        return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
    }
}
