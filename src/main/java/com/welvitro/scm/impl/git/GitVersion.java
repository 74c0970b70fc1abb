package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One side of a file changed by a changelist: the target side is the file in the commit, the
 * origin side the file in its parent. The commit info is the changelist's for that side, with
 * the state taken from the change.
 */
public class GitVersion extends GitDiffVersion {
    private final DiffPart part;
    private final GitChangelist changelist;
    private final boolean targetSide;

    GitVersion(DiffPart part, GitChangelist changelist, boolean targetSide) {
        super(changelist.clientConfig, (targetSide ? part.target : part.origin).path,
                (targetSide ? part.target : part.origin).hash, null);
        this.part = part;
        this.changelist = changelist;
        this.targetSide = targetSide;
    }

    @Override
    public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
        IScmCommitInfo side = targetSide ? changelist.getCommitInfo() : changelist.originCommitInfo;
        ScmCommitInfoSimple info = new ScmCommitInfoSimple();
        info.setAuthor(side.getAuthor());
        info.setDate(side.getDate());
        info.setComment(side.getComment());
        info.setAtomicTransactionId(side.getAtomicTransactionId());
        info.setState(targetSide ? GitLocalCheckout.stateOf(part) : IScmCommitInfo.State.CONTROLLED);
        return info;
    }

    /**
     * A side the change does not have, e.g. the target of a deletion, has no content.
     */
    @Override
    public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        if (!(targetSide ? part.hasTargetContent() : part.hasOriginContent())) {
            return new byte[0];
        }
        return super.getContent(maxContentSize, monitor);
    }

    /**
     * The target side is followed by the origin side when the file existed before the change.
     */
    @Override
    public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
        if (targetSide && numVersions > 1 && part.hasOriginContent()) {
            return Arrays.<IScmVersion>asList(this, new GitVersion(part, changelist, false));
        }
        return super.getHistory(numVersions, monitor);
    }
}
