/*
 * Runs svn propset to set one property on one file, building the full argument list itself. The
 * property name follows the options. The value goes through getArgumentMaybeInTempFile with the
 * --file switch, and the target goes through getArgumentsMaybeInTempFile with --targets. The
 * public constants name standard svn: properties for callers to pass as propName. Nothing is read
 * from standard output.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("WeakerAccess")
public class SubversionCommandPropSet extends SubversionCommandWithTarget implements ICommandLineText {

    /**
     * Versioned properties kept on files and directories.
     */
    public static final String SVN_EXECUTABLE = "svn:executable";
    public static final String SVN_MIME_TYPE = "svn:mime-type";
    public static final String SVN_IGNORE = "svn:ignore";
    public static final String SVN_KEYWORDS = "svn:keywords";
    public static final String SVN_EOL_STYLE = "svn:eol-style";
    public static final String SVN_EXTERNALS = "svn:externals";
    public static final String SVN_SPECIAL = "svn:special";
    public static final String SVN_NEEDS_LOCK = "svn:needs-lock";

    public static final String SVN_MERGEINFO = "svn:mergeinfo";

    // Revision properties
    public static final String SVN_AUTHOR = "svn:author";
    public static final String SVN_DATE = "svn:date";
    public static final String SVN_LOG = "svn:log";

    public static final String SVN_AUTOVERSIONED = "svn:autoversioned";

    private final String propName;
    private final String propVal;

    public SubversionCommandPropSet(File svnExe, String username, String password,
                                    String propName, String propVal, File file) {
        super(svnExe, username, password, null, file);
        this.propName = propName;
        this.propVal = propVal;
    }

    @Override
    public List<String> getOptions() {
        List<String> options = new ArrayList<String>();
        options.add("propset"); //$NON-NLS-1$
        appendLoginCredentials(options);
        options.add("--non-interactive"); //$NON-NLS-1$

        options.add(propName);
        // The value's strings follow the name directly, matching svn propset's NAME then VALUE or
        // --file form.
        options.addAll(getArgumentMaybeInTempFile( propVal, null, "--file"));

        return options;
    }

    @Override
    public List<String> getArgs() {
        // This override does not call super.getArgs; the options and the target are assembled here
        // alone.
        List<String> options = getOptions();

        List<String> args = new ArrayList<String>();
        args.addAll(options);

        // The single target is wrapped in a list so the many-target temp-file helper can take it.
        args.addAll(getArgumentsMaybeInTempFile( Arrays.asList(target), null, "--targets"));
        return args;
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
    }
}
