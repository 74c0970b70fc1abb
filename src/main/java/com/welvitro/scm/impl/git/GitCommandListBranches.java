/*
 * Runs git branch after any leading user arguments and collects one name per stdout line. The
 * current-branch marker is stripped and whitespace is trimmed from each name. getResult is null
 * until processStdout has run.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public final class GitCommandListBranches extends GitCommand implements ICommandLineText {

    private List<String> branches = null;

    GitCommandListBranches(final File gitExe, final File gitWorkingDir) {
        super(gitExe, gitWorkingDir);
    }

    public List<String> getArgs() {
        final List<String> args = super.getArgs();
        args.add("branch");
        return args;
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
        branches = new ArrayList<String>();
        for (String s : stdout) {
            // For example, "* main" loses its leading asterisk to become " main" and is then
            // trimmed to "main"; "  dev" becomes "dev".
            branches.add(StringUtils.trim(StringUtils.stripStart(s, "*")));
        }
    }

    public List<String> getResult() {
        return branches;
    }
}
