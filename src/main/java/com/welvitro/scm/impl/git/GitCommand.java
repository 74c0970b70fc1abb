/*
 * Serves as the base for git invocations that run through CommandLineBase. It holds the
 * executable, the working directory, optional leading arguments and extra environment variables.
 * getArgs and getAdditionalEnvironmentVariables return fresh copies, so subclasses can append
 * subcommands and variables without touching the stored values. processStderr turns any unexpected
 * stderr line into a ScmCommunicationException. checkForGetCpErrors maps one launch failure
 * message to a configuration error.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.CommandLineBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GitCommand extends CommandLineBase {

    private final File gitExe;
    private final File gitWorkingDir;
    private final List<String> userArgs;
    /**
     * Not final because it is set after construction; null means no extra variables.
     */
    private Map<String,String> userVars;

    GitCommand( final File gitExe, final File gitWorkingDir ) {
        // Passes null leading arguments, so subclasses using this constructor start getArgs from
        // an empty list.
        this(gitExe, gitWorkingDir, null);
    }

    public GitCommand(final File gitExe, final File gitWorkingDir, final List<String> userArgs) {
        super(null);
        // Only an existing file is rejected, because a path that does not exist is not a file.
        if( gitWorkingDir.isFile() ) {
            throw new IllegalArgumentException( "File with with path [" + gitWorkingDir.getAbsolutePath() + "] cannot be specified as a working directory" );
        }
        this.gitWorkingDir = gitWorkingDir;
        this.gitExe = gitExe;
        this.userArgs = userArgs;
    }

    @Override
    public File getWorkingDirectory() {
        return gitWorkingDir;
    }

    public String getExe() {
        return gitExe.getPath();
    }

    public List<String> getArgs() {
        // Builds a new list on each call, so a subclass can add its subcommand after the user
        // arguments without changing userArgs.
        final List<String> args = new ArrayList<String>();
        if( userArgs != null ) {
            args.addAll(userArgs);
        }
        return args;
    }

    public void setAdditionalEnvironmentVariables(final Map<String, String> vars) {
        userVars = vars;
    }

    @Override
    public Map<String, String> getAdditionalEnvironmentVariables() {
        // Also a new map on each call; GitCommandDiff adds GIT_DIFF_OPTS to it.
        final Map<String,String> vars = new HashMap<String, String>();
        if( userVars != null ) {
            vars.putAll(userVars);
        }
        return vars;
    }

    @Override
    public void processStderr(String[] stderr) throws IOException, ScmCommunicationException {
        boolean errors = false;
        for( String line : stderr ){
            // Only an exact match of this hint is skipped.
            if( "defaulting to local storage area".equals(line) ){
                // These hints coming from the git command line are OK
            } else if( line.startsWith("fatal: ambiguous argument 'HEAD': unknown revision") ) {
                // Thrown at once with a readable message, even when other lines are also present.
                throw new ScmCommunicationException("Your git repository was initialized but there is no HEAD revision yet. Commit something to the repository and try again.");
            } else {
                // Any other line counts as an error, including a blank one. After the loop, every
                // stderr line is joined with CRLF into a single exception.
                errors = true;
            }
        }
        if( errors ){
            throw new ScmCommunicationException( StringUtils.join( stderr, "\r\n" ) );
        }
    }

    static void checkForGetCpErrors(final Exception e) throws ScmConfigurationException {
        String getCpError = "Executable not found: 'getcp' is not recognized as an internal or external command";
          // if the getcp command is not found on the Windows path then throw an exception
          final String message = e.getMessage();
          // Only messages that begin with this text are converted. Any other exception returns
          // silently, so the caller must still handle it.
          if( message != null && message.startsWith(getCpError) ) {
              throw new ScmConfigurationException("There was an error locating your git executable.\r\n" +
                    "This problem can be avoided by providing the full path to your git command (\"git.cmd\", \"git.bat\", or \"git.exe\").\r\n" +
                    "Run \"ccollab --help set git-exe\" for more info.\r\n", e);
          }

    }

}
