package com.welvitro.scm.impl.git;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the local branches with "git branch". The result holds the current branch (null when
 * HEAD is detached) and all branch names.
 */
public class GitListBranchesCmd extends GitTextCmd<Pair<String, List<String>>> {
    private String current;
    private final List<String> branches = Lists.newArrayList();

    public List<String> getCommand() {
        return Arrays.asList(exe, "branch", "--no-color");
    }

    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
        // Each line is a two-character marker, "* " for the current branch, then the name. A
        // detached HEAD shows as "* (HEAD detached at 1a2b3c4)", which names no branch.
        String line;
        while ((line = stdout.read()) != null) {
            String name = line.substring(2).trim();
            if (name.startsWith("(")) {
                continue;
            }
            if (line.startsWith("*")) {
                current = name;
            }
            branches.add(name);
        }
    }

    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
    }

    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    public Pair<String, List<String>> result() throws ScmCommunicationException {
        return new Pair<String, List<String>>(current, branches);
    }
}
