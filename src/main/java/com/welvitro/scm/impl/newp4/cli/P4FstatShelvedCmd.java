/*
 * Queries Perforce for the shelved state of files in one changelist. getCommand builds an fstat
 * call restricted by -e to the changelist and by -Rs to shelved files. handleStdIn feeds the file
 * specs to p4 one per line, and handleStdOut parses the -G output into maps. result converts those
 * maps through P4CmdUtil.parseFstat, so it depends on handleStdOut having run first, since maps is
 * only assigned there.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4Fstat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Runs "p4 fstat -e <shelve> -Rs" and returns the list of fstat entries for the shelve.
 */
public class P4FstatShelvedCmd extends ConfigableCmd implements IScmStreamCmd<List<P4Fstat>> {
    private final Collection<Pair<String, String>> specs;
    /**
     * Parsed -G records, which stay null until handleStdOut has run.
     */
    private List<Map<String, String>> maps;
    private String id;

    /**
     * Creates a P4FstatShelvedCmd with the given changelist id and file specs.
     *
     * @param id    shelved changelist id
     * @param specs file specs, each with an optional suffix appended to it
     */
    public P4FstatShelvedCmd(String id, Collection<Pair<String, String>> specs) {
        this.specs = specs;
        this.id = id;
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
        // The global -x - makes p4 read its file arguments from standard input, which is why the
        // specs are written in handleStdIn rather than placed on the command line.
        return Arrays.asList(p4exe, "-G", "-x", "-", "fstat", "-e", id, "-Rs");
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

        PrintStream wrap = new PrintStream(stdin);

        for (Pair<String, String> spec : specs) {
            // The suffix is appended with no separator, so ("//depot/a.c", "#3") is written as
            // //depot/a.c#3 and ("//depot/b.c", null) as //depot/b.c; an empty collection writes
            // nothing.
            if (spec.getB() == null) {
                wrap.println(spec.getA());
            } else {
                wrap.println(spec.getA() + spec.getB());
            }
        }

        // The PrintStream is flushed but not closed, leaving the underlying stream to its owner.
        wrap.flush();
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public List<P4Fstat> result() throws ScmCommunicationException {
        return P4CmdUtil.parseFstat(maps);
    }
}
