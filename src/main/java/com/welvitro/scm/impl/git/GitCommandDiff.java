/*
 * Runs git diff with the caller's extra arguments after the subcommand. It sets GIT_DIFF_OPTS to
 * --unified=10000 so each hunk carries up to 10000 lines of context, which in practice shows whole
 * files.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class GitCommandDiff extends GitCommand {

    private final List<String> diffArgs;
    
    public GitCommandDiff(final File gitExe, final File gitWorkingDir, final List<String> diffArgs ) {
        super(gitExe, gitWorkingDir);
        this.diffArgs = diffArgs;
    }

    /**
     * Runs "git" from the path in the current directory.
     */
    GitCommandDiff(final IScmClientConfiguration clientConfig, final List<String> diffArgs) {
        // Uses the bare name "git", which the process launcher resolves, and the default working
        // directory. clientConfig is not read.
        this(new File("git"), PathUtils.getDefaultWorkingDirectory(), diffArgs);
    }

    @Override
    public List<String> getArgs() {
        List<String> args = super.getArgs();
        // The two-argument super constructor leaves the user arguments null, so "diff" is normally
        // the first argument.
        args.add( "diff" );
        if( diffArgs != null ){
            args.addAll( diffArgs );
        }
        return args;
    }

    @Override
    public Map<String,String> getAdditionalEnvironmentVariables() {
        final Map<String,String> vars = super.getAdditionalEnvironmentVariables();
        vars.put( "GIT_DIFF_OPTS", "--unified=10000" );
        return vars;
    }
}
