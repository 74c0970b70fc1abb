/*
 * Runs svn copy from one file to another with --non-interactive, passing the two files to the base
 * class and null for the three credential arguments. Standard output is ignored.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandCopy extends SubversionCommandWithTarget implements ICommandLineText {
    public SubversionCommandCopy(File svnExe, File fromFile, File toFile) {
        super(svnExe, null, null, null, fromFile, toFile);
    }

    @Override
    public List<String> getOptions() {
        List<String> options = new ArrayList<String>();
        options.add("copy"); //$NON-NLS-1$
        appendLoginCredentials(options);
        options.add("--non-interactive"); //$NON-NLS-1$
        return options;
    }

    /**
     * Any output is discarded, and nothing is parsed from it.
     */
    public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException {
    }
}
