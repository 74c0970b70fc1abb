/*
 * Tells whether a path is under git control. It runs status for a directory or ls-files for
 * anything else, with the path appended after any user arguments. Any stdout output means the path
 * is managed, and empty output means it is not. When the first stderr line is the "Not a git
 * repository" message, the result is forced to false. All other stderr is ignored rather than
 * thrown as the base class does.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

final class GitCommandManaged extends GitCommand implements ICommandLineText {

    /**
     * Dots and parentheses are escaped for the regex, and matches() requires the whole first line
     * to equal the message.
     */
    private static final String ERROR_MSG = "fatal: Not a git repository \\(or any of the parent directories\\): \\.git";
    private static final Pattern ERROR_PATTERN = Pattern.compile(ERROR_MSG);
    private boolean isManagedByGit = false;
    private final File checkout;

    GitCommandManaged(final File gitExe, final File gitWorkingDir, final File checkout) {
        super(gitExe, gitWorkingDir);
        this.checkout = checkout;
    }

    public List<String> getArgs() {
        final List<String> args = super.getArgs();
        // A path that does not exist is not a directory, so it is checked with ls-files.
        if (checkout.isDirectory()) {
            args.add("status");
        } else {
            args.add("ls-files");
        }
        args.add(checkout.getPath());
        return args;
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
        if( 0 == stdout.length ) {
            isManagedByGit = false;
        } else {
            isManagedByGit = true;
        }
    }

    @Override
    public void processStderr(String[] stderr) throws IOException, ScmCommunicationException {
        // Only the first stderr line is examined, and any other stderr text leaves the result
        // unchanged.
        if( 0 < stderr.length && ERROR_PATTERN.matcher( stderr[0] ).matches() ) {
            isManagedByGit = false;
        }
    }

    boolean getResult() {
        return isManagedByGit;
    }
}
