/*
 * Base for every git command. It holds a working directory that is null unless set, a mutable
 * environment map created empty for each command, and an executable name defaulting to "git",
 * which GitClientConfiguration replaces when a binary is configured. Subclasses supply the
 * argument list, exit handling and result, and the process handle passed to setProcess is ignored.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.scm.cmd.impl.IScmCmd;

import java.io.File;
import java.util.List;
import java.util.Map;

public abstract class GitCmd<R> implements IScmCmd<R> {
    File cwd;
    Map<String, String> env = Maps.newHashMap();
    String exe = "git";

    public File getWorkingDirectory() {
        return cwd;
    }

    public Map<String, String> getEnvironment() {
        return env;
    }

    public void setProcess(ICmdProcess process) {
    }

    public abstract List<String> getCommand();

    public abstract void handleExit(int exitCode) throws ScmCommunicationException;

    public abstract R result() throws ScmCommunicationException;
}
