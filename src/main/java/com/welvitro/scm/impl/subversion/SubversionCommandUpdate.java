/*
 * Runs svn update on any number of files with the caller's credentials and client certificate
 * password. When a depth is given it adds --set-depth, which changes the working copy's sticky
 * depth. Output is not parsed.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandUpdate extends SubversionCommandWithTarget implements ICommandLineText {
    private final Depth setDepth;

    public SubversionCommandUpdate(File svnExe, String username, String password, String clientCertPass,
            Depth setDepth, File... files) {
        // The files varargs become the base class's targets, and a call with no files passes an
        // empty array.
        super(svnExe, username, password, clientCertPass, files);
        this.setDepth = setDepth;
    }

    @Override
    protected List<String> getOptions() {
        List<String> options = new ArrayList<String>();
        options.add("update"); //$NON-NLS-1$
        appendLoginCredentials(options);
        // Null keeps the working copy's current depth.
        if (setDepth != null) {
            options.add("--set-depth");
            options.add(setDepth.getOptionValue());
        }
        return options;
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
    }
}
