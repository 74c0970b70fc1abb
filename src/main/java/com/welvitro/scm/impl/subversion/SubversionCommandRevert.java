/*
 * Runs svn revert on one file with no options beyond the subcommand, discarding local changes to
 * it. Credentials are passed to the base class as null, and nothing is read from the output.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandRevert extends SubversionCommandWithTarget implements IScmCommandLineText {
    public SubversionCommandRevert(File svnExe, File file) {
        super(svnExe, null, null, null, file);
    }

    @Override
    public List<String> getOptions() {
        final List<String> args = new ArrayList<String>();
        args.add("revert"); //$NON-NLS-1$
        return args;
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException {
    }
}
