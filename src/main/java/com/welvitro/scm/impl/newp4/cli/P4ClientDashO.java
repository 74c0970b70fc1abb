/*
 * Runs p4 -G client -o and turns the first returned record into a P4ClientSpec. handleStdOut
 * parses the output into maps, any stderr output raises an error, and handleExit checks error
 * records before the exit code. result reads the maps, so it depends on handleStdOut having run
 * first.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ClientSpec;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4ClientDashO extends ConfigableCmd implements IScmStreamCmd<P4ClientSpec> {
    /**
     * Records parsed from stdout, error records included; null until handleStdOut runs.
     */
    List<Map<String, String>> maps;

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    @Override
    public Map<String,String> getEnvironment() {
        return p4env;
    }

    @Override
    public List<String> getCommand() {
        return Arrays.asList(p4exe, "-G", "client", "-o");
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        // Error records are kept, so handleExit can raise them as a P4ConfigException.
        maps = new P4DashGParser().parse(stdout, false);
    }

    @Override
    public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }

    @Override
    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        // An error record takes priority over the exit code, so a workspace problem reaches
        // callers as a P4ConfigException carrying p4's own text.
        String error = P4DashGParser.getFirstErrorMessage(maps);
        if (error != null)
            throw new P4ConfigException(error);

        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public P4ClientSpec result() throws ScmCommunicationException {
        Map<String, String> map = SmartBearUtils.getFirstObject(maps);

        P4ClientSpec spec = new P4ClientSpec();
        spec.access = map.get("Access");
        spec.client = map.get("Client");
        spec.description = map.get("Description");
        spec.host = map.get("Host");
        spec.lineEnd = map.get("LineEnd");
        spec.options = map.get("Options");
        // The unlocked check is needed because that word contains locked; e.g. "allwrite unlocked"
        // stays unlocked, while "noallwrite locked" sets isLocked.
        if (spec.options.contains("locked") && ! spec.options.contains("unlocked"))
            spec.isLocked = true;
        spec.owner = map.get("Owner");
        spec.root = map.get("Root");
        spec.submitOptions = map.get("SubmitOptions");
        spec.update = map.get("Update");
        spec.view = Lists.newArrayList();
        // View lines arrive under numbered keys View0, View1 and so on; reading stops at the first
        // missing index.
        for(int i = 0; map.containsKey("View" + i); i++) {
            spec.view.add(map.get("View" + i));
        }
        return spec;
    }
}
