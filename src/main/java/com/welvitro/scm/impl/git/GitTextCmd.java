package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;

/**
 * Base for git commands whose output is read as lines. Any line on stderr fails the command.
 */
public abstract class GitTextCmd<R> extends GitCmd<R> implements IScmTextCmd<R> {

    public void handleStdErr(ITypedInputStream<String> stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }
}
