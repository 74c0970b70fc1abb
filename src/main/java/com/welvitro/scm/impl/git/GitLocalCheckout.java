package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file with local changes, from one line of a diff of HEAD against the index (or against the
 * working tree when the index is skipped). The base is the file at HEAD; the local content is
 * the staged blob, or the working-tree file when the diff shows no blob for it.
 */
public class GitLocalCheckout implements IScmLocalCheckout {
    private final GitClientConfiguration clientConfig;
    private final DiffPart part;
    private final LogEntry head;

    GitLocalCheckout(GitClientConfiguration clientConfig, DiffPart part, LogEntry head) {
        this.clientConfig = clientConfig;
        this.part = part;
        this.head = head;
    }

    static IScmCommitInfo.State stateOf(DiffPart part) {
        switch (part.op.charAt(0)) {
            case 'A':
            case 'C':
                return IScmCommitInfo.State.ADDING;
            case 'D':
                return IScmCommitInfo.State.DELETING;
            default:
                return IScmCommitInfo.State.CONTROLLED;
        }
    }

    /**
     * Null for an added file.
     */
    public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
        if (!part.hasOriginContent()) {
            return null;
        }
        ScmCommitInfoSimple info = head.toCommitInfo();
        return new GitDiffVersion(clientConfig, part.origin.path, part.origin.hash, info);
    }

    public IScmClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
        return part.target.path;
    }

    public File getLocalPath() {
        return new File(clientConfig.checkout, part.target.path);
    }

    public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }

    public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
        return stateOf(part);
    }

    public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
        return true;
    }

    /**
     * Empty for a deleted file.
     */
    public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        if (!part.hasTargetContent()) {
            return new byte[0];
        }
        return new GitDiffVersion(clientConfig, part.target.path, part.target.hash, null).getContent(maxContentSize, monitor);
    }
}
