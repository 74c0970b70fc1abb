package com.welvitro.scm.impl.git;

import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.util.Date;
import java.util.List;

/**
 * One commit as read by GitLogCmd. The diffs are those git log prints with the commit, which for
 * a root commit are the files it creates; a merge commit has none.
 */
public class LogEntry {
    public String commit;
    public List<String> parents;
    public String author;
    public Date date;
    public String comment;
    public List<DiffPart> diffs;

    /**
     * A new commit info on each call, so callers may change it.
     */
    public ScmCommitInfoSimple toCommitInfo() {
        ScmCommitInfoSimple info = new ScmCommitInfoSimple();
        info.setAuthor(author);
        info.setDate(date);
        info.setComment(comment);
        info.setState(IScmCommitInfo.State.CONTROLLED);
        info.setAtomicTransactionId(commit);
        return info;
    }
}
