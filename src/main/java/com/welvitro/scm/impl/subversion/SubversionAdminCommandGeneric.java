/*
 * Runs svnadmin with caller-supplied arguments and keeps its standard output as a list of lines.
 * The arguments go to the command line unchanged, with no working directory and no standard input.
 * processStdout stores the output whole, and getLines or getResults read it back, so those are
 * called after the command has run. Before the base class handles standard error, the first two
 * error lines are checked for a "failed" message, which is raised as an ScmCommunicationException.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.CommandLineBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Command to execute arbitrary Subversion commands, returns result
 * Useful for non-standard subversion calls we need to do
 * To make use of it, add args into the constructor.
 */
public class SubversionAdminCommandGeneric extends CommandLineBase implements ICommandLineText {
    private final String[] clientArgs;

    /**
     * The base constructor gets null, and the array is kept as given, not copied.
     */
    public SubversionAdminCommandGeneric(String[] args) {
        super(null);
        this.clientArgs = args;
    }

    public final String getExe() {
        return "svnadmin";
    }

    @Override
    public List<String> getLines() {
        return Collections.unmodifiableList(Arrays.asList(result));
    }

    @Override
    public List<String> getArgs() {
        // A fresh list is built on each call, so callers may add to it without touching
        // clientArgs.
        List<String> args = new ArrayList<String>(clientArgs.length + 8);
        args.addAll(Arrays.asList(clientArgs));
        return args;
    }


    @Override
    public String getStdin() {
        return null;
    }

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    /**
     * Replaces any earlier output; the monitor is not used.
     */
    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException {
        result = stdout;
    }

    private String[] result = null;

    @Override
    public void processStderr(String[] stderr) throws IOException, ScmCommunicationException {
        // Not always the svn error is the first line
        if( stderr.length >= 1 ){
            // Only the first two lines are checked, and a match on either throws before the base
            // class sees stderr.
            throwIfErrorFound(stderr[0]);
            if( stderr.length >= 2 ){
                throwIfErrorFound(stderr[1]);
            }
        }
        super.processStderr(stderr);
    }

    private void throwIfErrorFound(String line) throws ScmCommunicationException {
        // find() with a greedy group matches anywhere in the line, and group 1 takes everything
        // before the last " failed", case ignored; "svnadmin: Repository creation FAILED" throws
        // with message "svnadmin: Repository creation".
        final Matcher matcher = patternGenericFailed.matcher(line);
        if( matcher.find() ){
            throw new ScmCommunicationException(matcher.group(1));
        }
    }

    public List<String> getResults() {
        return Collections.unmodifiableList( Arrays.asList(result) );
    }

    private static final Pattern patternGenericFailed = Pattern.compile("(.*) failed", Pattern.CASE_INSENSITIVE);
}
