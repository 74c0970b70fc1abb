/*
 * Runs svn move from one file to another, quietly and with --non-interactive. The base class gets
 * the two files as source and target and null for the three credential arguments. Nothing is read
 * from standard output.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandMove extends SubversionCommandWithTarget implements IScmCommandLineText {
    public SubversionCommandMove(File svnExe, File fromFile, File toFile) {
        super(svnExe, null, null, null, fromFile, toFile);
    }

    @Override
    public List<String> getOptions() {
        List<String> options = new ArrayList<String>();
        options.add("move"); //$NON-NLS-1$
        appendLoginCredentials(options);
        options.add("--quiet"); //$NON-NLS-1$
        options.add("--non-interactive"); //$NON-NLS-1$
        return options;
    }

    /**
     * Empty: with --quiet and no result to read back, any output is dropped.
     */
    public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException {
    }
}
