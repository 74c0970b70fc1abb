/*
 * Streams the raw content of a blob, printed by git cat-file blob, to a caller-supplied sink that
 * reads git's stdout directly. Stderr output and a non-zero exit fail the command through
 * GitStreamCmd.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.func.UnsafeLambda;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Runs "git cat-file blob <sha>" and hands the raw content of the blob to a sink.
 */
public class GitShowCmd extends GitStreamCmd<Void> {
    private final String sha;
    private final UnsafeLambda<Void, InputStream, IOException> sink;

    GitShowCmd(String sha, UnsafeLambda<Void, InputStream, IOException> sink) {
        this.sha = sha;
        this.sink = sink;
    }

    public List<String> getCommand() {
        return Arrays.asList(exe, "cat-file", "blob", sha);
    }

    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        sink.f(stdout);
    }

    public Void result() throws ScmCommunicationException {
        // The content goes only to the sink, so there is no result.
        return null;
    }
}
