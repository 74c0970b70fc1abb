/*
 * Builds an svn checkout of one URL into a new folder and reads the checked-out revision from
 * svn's output. The command runs in the working copy's parent directory with the folder name as
 * its last argument, so svn creates that folder there. Options are credentials from
 * appendLoginCredentials, --quiet and --non-interactive, plus --depth when a depth is given.
 * processStdout sets the revision that getRevision returns.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandCheckout extends SubversionCommandWithTarget implements IScmCommandLineText {
    private File workingCopy;
    private int revision;
    private final SubversionCommand.Depth depth;

    public SubversionCommandCheckout(File svnExe, String username, String password, String url, File workingCopy, SubversionCommand.Depth depth) {
        // The URL goes to the base class as the target, with "HEAD" as the last constructor
        // argument.
        super(svnExe, username, password, null, url, "HEAD");
        this.workingCopy = workingCopy;
        this.depth = depth;
    }

    @Override
    public List<String> getOptions() {
        List<String> options = new ArrayList<String>();
        options.add("checkout"); //$NON-NLS-1$
        appendLoginCredentials(options);
        options.add("--quiet"); //$NON-NLS-1$
        options.add("--non-interactive"); //$NON-NLS-1$
        // A null depth adds no --depth option, leaving svn's default.
        if (depth != null) {
            options.add("--depth");
            options.add(depth.getOptionValue());
        }
        return options;
    }

    @Override
    public List<String> getArgs() {
        List<String> args = super.getArgs();
        // Only the folder name is added, because the rest of the path comes from
        // getWorkingDirectory.
        args.add(workingCopy.getName());
        return args;
    }

    public File getWorkingDirectory() {
        return workingCopy.getParentFile();
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException {
        for (int lineIdx = 0; lineIdx < stdout.length; lineIdx++) {
            String line = stdout[lineIdx];
            // Revision stays 0 if no line starts with the prefix. The line ends in a period, as in
            // "Checked out revision 12."; a non-numeric rest throws NumberFormatException.
            if (line.startsWith(REVISION_PREFIX)) {
                // Each matching line overwrites revision, so the last one wins.
                revision = Integer.parseInt(line.substring(REVISION_PREFIX.length(), line.endsWith(".") ? line.length() - 1 : line.length()));
                ScmUtils.getLog().debug("svn checked out revision " + revision);
            }
        }
    }

    public int getRevision() {
        return revision;
    }

    private static final String REVISION_PREFIX = "Checked out revision ";
}
