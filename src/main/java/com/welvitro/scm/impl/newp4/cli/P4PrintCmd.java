/*
 * Streams the raw content of one file revision from p4 print straight to a handler supplied by the
 * caller, without -G parsing; -q drops the header line so only file content reaches the handler.
 * Any stderr output or non-zero exit raises ScmCommunicationException. result always returns null
 * because the content has already gone to the handler.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.func.UnsafeLambda;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs "p4 [global opts] print -q @depotPath@revisionSpec" and passes the content to the handler
 */
public class P4PrintCmd extends ConfigableCmd implements IScmStreamCmd<Void> {

    private String depotPath;
    private String versionSpec;
    /**
     * Receives stdout as it is; an IOException it throws propagates out of handleStdOut.
     */
    private UnsafeLambda<Void, InputStream, IOException> handler;

    public P4PrintCmd(String depotPath, String versionSpec, UnsafeLambda<Void, InputStream, IOException> handler) {
        this.depotPath = depotPath;
        this.versionSpec = versionSpec;
        this.handler = handler;
    }

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return p4env;
    }

    @Override
    public List<String> getCommand() {
        // The revision spec is concatenated directly, so "//depot/a.c" with "#4" becomes the
        // single argument //depot/a.c#4, and the caller supplies the # or @ prefix.
        return Arrays.asList(p4exe, "print", "-q", depotPath + versionSpec);
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        handler.f(stdout);
    }

    @Override
    public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
        int len;
        byte[] buffer = new byte[1024];
        StringBuilder builder = new StringBuilder();

        // stderr is drained in 1024-byte chunks, each decoded with the platform default charset,
        // so the whole text is available for the exception message.
        while (-1 != (len = stderr.read(buffer))) {
            builder.append(new String(buffer, 0, len));
        }

        if (builder.length() < 1) {
            return;
        }

        throw new ScmCommunicationException("Unexpected output on stderr starting with:\n" + builder.toString());
    }

    @Override
    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {

    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public Void result() throws ScmCommunicationException {
        return null;
    }
}
