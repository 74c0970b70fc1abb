package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

final class GitCommandRemoteOriginUrl extends GitCommand implements ICommandLineText {

    /**
     * Group 3 is everything after the first "=", e.g. "remote.origin.url=<url>" gives "<url>".
     */
    private static final Pattern REMOTE_ORIGIN_PATTERN = Pattern.compile("(remote.origin.url)(=)(.*)");
    public static final String LOCAL_ORIGIN = "localhost";
    private String remoteRepoOriginUrl;

    GitCommandRemoteOriginUrl(final File gitExe, final File gitWorkingDir) {
        super(gitExe, gitWorkingDir);
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
        // We are testing two things when the 'git config --get-all remote.origin.url' command is run.
        // 1.) There is a remote origin
        // 2.) There is only one remote origin
        // If there is more than one we will throw an error to the user.

        // With no remote origin
        if( 0 == stdout.length ) {
            // No origin leaves the result unset, so getResult reports "localhost".
            return;
        }

        if( stdout.length > 1 ) {
            // Reported as IllegalArgumentException, not ScmCommunicationException.
            throw new IllegalArgumentException("Repositories should only have 1 remote origin");
        }

        // accept either "remote.origin.url=<url>" or the bare url
        String s = stdout[0];
        Matcher m = REMOTE_ORIGIN_PATTERN.matcher(s);
        if( m.matches() ) {
            remoteRepoOriginUrl = m.group(3);
        } else {
            // An empty line also counts as no origin.
            remoteRepoOriginUrl = StringUtils.defaultIfEmpty(s, LOCAL_ORIGIN);
        }
    }

    @Override
    public List<String> getArgs() {
        final List<String> args = super.getArgs();
        // User arguments stay before "config".
        args.add("config");
        args.add("--get-all");
        args.add("remote.origin.url");
        return args;
    }

    String getResult() {
        // "localhost" until a non-empty origin line has been processed.
        return null == remoteRepoOriginUrl ? LOCAL_ORIGIN : remoteRepoOriginUrl;
    }
}
