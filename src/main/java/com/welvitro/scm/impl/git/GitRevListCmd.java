/*
 * Runs git rev-list with the constructor's arguments passed through unchanged, and keeps each line
 * of standard output, in order, as one revision. handleStdOut fills the list, handleExit throws
 * through ScmCmds on any non-zero exit, and result returns the gathered list.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Lists commit hashes, one per line and newest first, e.g. "git rev-list origin/main..main".
 */
public class GitRevListCmd extends GitTextCmd<List<String>> {
    private final List<String> args;
    private final List<String> revs = Lists.newArrayList();

    /**
     * Arrays.asList wraps the varargs array, so the argument list is fixed-size and backed by the
     * array that was given.
     */
    GitRevListCmd(String... args) {
        this.args = Arrays.asList(args);
    }

    public List<String> getCommand() {
        return ImmutableList.<String>builder().add(exe, "rev-list").addAll(args).build();
    }

    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
        String line;
        while ((line = stdout.read()) != null) {
            // Each line is stored as read, without trimming or any check that it is a hash.
            revs.add(line);
        }
    }

    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
    }

    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    public List<String> result() throws ScmCommunicationException {
        return revs;
    }
}
