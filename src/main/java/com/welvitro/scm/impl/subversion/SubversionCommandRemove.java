/*
 * Runs svn remove with --force and --quiet on one file. The base class gets null for the three
 * credential arguments, and no credentials or --non-interactive are added to the options. Output
 * is ignored.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandRemove extends SubversionCommandWithTarget implements IScmCommandLineText {
    public SubversionCommandRemove(File svnExe, File file) {
        super(svnExe, null, null, null, file);
    }

    @Override
    public List<String> getOptions() {
        final List<String> args = new ArrayList<String>();
        args.add("remove"); //$NON-NLS-1$
        // --force lets svn delete a file even with local modifications.
        args.add("--force"); //$NON-NLS-1$
        args.add("--quiet"); //$NON-NLS-1$
        return args;
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException {
    }
}
