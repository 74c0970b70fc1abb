/*
 * Dumps one job spec with p4 -G job -o and maps it to a P4Job. handleStdOut only stores the parsed
 * records, and result does the conversion, reading Date, Description, User, Status and Job from
 * the first record. result therefore has to be called after the output has been handled.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4Job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class P4JobDumpCmd extends ConfigableCmd implements IScmStreamCmd<P4Job> {

    private String jobName;
    /**
     * Parsed -G records from stdout, assigned in handleStdOut.
     */
    private List<Map<String, String>> maps;

    public P4JobDumpCmd(String jobName) {
        this.jobName = jobName;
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
        return Lists.newArrayList(p4exe, "-G", "job", "-o", jobName);
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        maps = new P4DashGParser().parse(stdout);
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

        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public P4Job result() throws ScmCommunicationException {
        // If maps holds no records the loop body never runs and the P4Job is returned with none of
        // these fields assigned; a date that fails to parse aborts the conversion with a
        // ScmCommunicationException.
        P4Job job = new P4Job();
        // The date layout is shared with P4GetChangelistInfoCmd, so changelist and job dates are
        // parsed the same way.
        SimpleDateFormat f = new SimpleDateFormat(P4GetChangelistInfoCmd.DATE_PATTERN);

        // only the first record is used
        for (Map<String, String> map : maps) {
            try {
                job.date = f.parse(map.get("Date"));
            } catch (ParseException e) {
                throw new ScmCommunicationException(e);
            }

            job.description = map.get("Description");
            job.user = map.get("User");
            job.status = map.get("Status");
            job.job = map.get("Job");
            break;
        }

        return job;
    }
}
