package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for git commands whose output is read as raw bytes. Nothing is written to stdin, and any
 * stderr output or a non-zero exit code fails the command.
 */
public abstract class GitStreamCmd<R> extends GitCmd<R> implements IScmStreamCmd<R> {

    public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }

    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
    }

    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }
}
