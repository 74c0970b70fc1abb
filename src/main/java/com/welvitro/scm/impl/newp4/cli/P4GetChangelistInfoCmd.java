/*
 * Fetches the spec of one changelist as a -G record and turns it into a P4ChangeInfo. handleStdOut
 * parses the output, takes the first record, copies its client, description, status and user
 * fields and parses its date. result returns the object built there. Nothing is sent on stdin, and
 * any stderr text or non-zero exit is handed to ScmCmds for checking.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ChangeDescription;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs "p4 [global opts] -G change -o @changeId" and returns details about the given changelist.
 */
public class P4GetChangelistInfoCmd extends ConfigableCmd implements IScmStreamCmd<P4ChangeDescription.P4ChangeInfo> {
    /**
     * Perforce spec date layout, a slash-separated date with 24-hour time; P4JobDumpCmd also uses
     * it to parse job dates.
     */
    public static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";

    private final String changeId;

    /**
     * Built in handleStdOut; result returns null if that has not run.
     */
    private P4ChangeDescription.P4ChangeInfo info;

    /**
     * Creates a P4GetChangelistInfoCmd with the given changeId
     *
     * @param changeId the ID of the changelist to fetch information about
     */
    public P4GetChangelistInfoCmd(String changeId) {
        this.changeId = changeId;
    }

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    @Override
    public List<String> getCommand() {
        return Arrays.asList(p4exe, "-G", "change", "-o", changeId);
    }

    @Override
    public Map<String, String> getEnvironment() {
        return p4env;
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        List<Map<String, String>> maps = new P4DashGParser().parse(stdout);

        Map<String, String> map = SmartBearUtils.getFirstObject(maps);
        // A new SimpleDateFormat per call means no instance is shared between commands, as the
        // class keeps mutable parse state.
        SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN);
        info = new P4ChangeDescription.P4ChangeInfo();
        // The change number is taken from the constructor argument, not from the returned record.
        info.change = changeId;
        info.client = map.get("Client");
        info.desc = map.get("Description");
        info.status = map.get("Status");
        info.user = map.get("User");
        String time = map.get("Date");
        try {
            info.time = df.parse(time);
        } catch (ParseException e) {
            // A date that does not match DATE_PATTERN becomes a ScmCommunicationException with the
            // ParseException as its cause.
            throw new ScmCommunicationException("Unexpected date format", e);
        }
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public P4ChangeDescription.P4ChangeInfo result() {
        return info;
    }

    @Override
    public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
        ScmCmds.throwIfNotEmpty(stderr);
    }

    @Override
    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {

    }


}
