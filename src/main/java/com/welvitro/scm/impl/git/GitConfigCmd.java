/*
 * Builds a "git config --get" command from the given keys and gathers each line git prints into a
 * list. handleStdOut fills the list, handleExit throws through ScmCmds on any non-zero exit, and
 * result hands the gathered lines back.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * Reads a configuration value, e.g. "git config --get user.name". git exits with 1 when the key
 * is unset, which fails the command.
 */
public class GitConfigCmd extends GitTextCmd<List<String>> {
    private final List<String> keys;
    private final List<String> lines = Lists.newArrayList();

    GitConfigCmd(List<String> keys) {
        this.keys = keys;
    }

    public List<String> getCommand() {
        // The keys follow --get as separate arguments: for example, keys [user.name] give exe,
        // config, --get, user.name.
        return ImmutableList.<String>builder().add(exe, "config", "--get").addAll(keys).build();
    }

    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
        String line;
        while ((line = stdout.read()) != null) {
            lines.add(line);
        }
    }

    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
    }

    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    /**
     * Returns the list itself, not a copy. It holds the lines in output order and is empty when
     * git printed nothing.
     */
    public List<String> result() {
        return lines;
    }
}
