/*
 * Runs git show-branch --merge-base for a branch and its upstream, and collects each stdout line
 * as one merge base, in the order git prints them. handleStdOut fills a list that result returns,
 * so the result is complete only after stdout has been read to its end. stdin gets nothing, and
 * the exit code is passed to ScmCmds.throwIfNonZeroExitCode.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the merge bases of a branch and its upstream: "git show-branch --merge-base".
 */
public class GitShowBranchMergeBase extends GitTextCmd<List<String>> {
    private final String branch;
    private final String upstream;
    /**
     * Filled by handleStdOut; a second run on the same instance would append to this list.
     */
    private final List<String> bases = Lists.newArrayList();

    GitShowBranchMergeBase(String branch, String upstream) {
        this.branch = branch;
        this.upstream = upstream;
    }

    public List<String> getCommand() {
        return Arrays.asList(exe, "show-branch", "--merge-base", branch, upstream);
    }

    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
        String line;
        // Lines are read until read returns null at the end, so empty output leaves the list
        // empty.
        while ((line = stdout.read()) != null) {
            bases.add(line);
        }
    }

    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
    }

    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    public List<String> result() throws ScmCommunicationException {
        // The live list is returned, not a copy.
        return bases;
    }
}
