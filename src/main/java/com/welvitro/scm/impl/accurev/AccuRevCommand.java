package com.welvitro.scm.impl.accurev;

import com.google.common.base.Joiner;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.scm.cmd.impl.IScmCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;
import com.welvitro.streams.TypedInputStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for AccuRev SCM commands.
 */
public abstract class AccuRevCommand<R> implements IScmCmd<R> {


    /**
     * Each constant checks the two settings a command can need. A blank depot name counts as
     * missing, and so does a null workspace top directory.
     */
    enum ConfigRequirement {
        None {
            @Override
            public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
                // do nothing
            }
        },
        DepotOnly {
            @Override
            public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
                if (StringUtils.isBlank(depot)) {
                    throw new ScmCommunicationException("This AccuRev integration command requires a depot.  Either use the `accurev-depot` option to specify a depot or change your working directory.");
                }
            }
        },
        WorkspaceOnly {
            @Override
            public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
                if (top == null) {
                    throw new ScmCommunicationException("This AccuRev integration command requires a local workspace.  Either use the `accurev-depot` option to specify a depot or change your working directory.");
                }
            }
        },
        DepotOrWorkspace {
            @Override
            public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
                if (StringUtils.isBlank(depot) && top == null) {
                    throw new ScmCommunicationException("This AccuRev integration command requires a depot or local workspace.  Either use the `accurev-depot` option to specify a depot or change your working directory.");
                }
            }
        },
        DepotAndWorkspace {
            @Override
            public void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException {
                if (StringUtils.isBlank(depot) || top == null) {
                    throw new ScmCommunicationException("This AccuRev integration command requires a depot and a local workspace.  Either use the `accurev-depot` option to specify a depot or change your working directory.");
                }
            }
        };

        public abstract void assertConfigurationIsSufficient(String depot, File top) throws ScmCommunicationException;
    }

    /**
     * Constructs a command to be run in the context of the given client.
     *
     * @param clientConfig Configuration for this command includes the name of the executable and depot name, if any.
     * @throws ScmCommunicationException thrown if the configuration doesn't meet the command's requirement.
     */
    public AccuRevCommand(AccuRevClientConfiguration clientConfig) throws ScmCommunicationException {
        // Without a client configuration the depot stays null and the exe is the bare name
        // "accurev". A command that requires a depot or a workspace then fails the assertion
        // below.
        this.clientConfig = clientConfig;
        if (clientConfig != null) {
            depot = clientConfig.getDepotName();
            accurevExe = clientConfig.accurevExe;
        } else {
            depot = null;
            accurevExe = new File("accurev");
        }

        // This runs during construction and calls the subclass's getConfigRequirement before the
        // subclass's own fields are assigned. That override must therefore not read instance
        // fields.
        assertConfigRequirement();
    }

    /**
     * Construct a command that doesn't use any workspace or depot, and just runs the given exe.
     *
     * @param exePath Path to accurev exe.
     */
    public AccuRevCommand(File exePath) {
        // This constructor never runs the configuration check and never sets top, so
        // getWorkingDirectory returns null.
        this.clientConfig = null;
        this.depot = null;
        this.accurevExe = exePath;
    }

    /**
     * The type of configuration this command requires.
     *
     * @return ConfigRequirement enum describing the configuration this command requires.
     */
    abstract protected ConfigRequirement getConfigRequirement();

    private void assertConfigRequirement() throws ScmCommunicationException {
        if (hasAssertedConfigRequirement) {
            return;
        }

        // The workspace directory is captured once, here. Later changes to the client
        // configuration do not change the working directory.
        top = null;
        if (getClient() != null) {
            top = getClient().getWorkspaceTopDirectory();
        }
        // Even when the check is skipped, top is still recorded above.
        if (!skipConfigAssertion) {
            getConfigRequirement().assertConfigurationIsSufficient(depot, top);
        }

        hasAssertedConfigRequirement = true;
    }

    /**
     * @return Depot name.  May be null if this command doesn't require one or hasn't got one assigned.
     */
    public final String getDepotName() {
        return depot;
    }

    @Override
    public File getWorkingDirectory() {
        return top;
    }

    protected final String getExe() {
        return accurevExe.getPath();
    }

    protected final AccuRevClientConfiguration getClient() {
        return clientConfig;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return Collections.emptyMap();
    }

    @Override
    public void setProcess(ICmdProcess process) {
        // do nothing
    }

    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
        // do nothing
    }

    /**
     * Note that this implementation does nothing.  Override if desired.
     * @param stdin  the typed output stream into which this command should write
     *                any characters it wishes to feed to standard input.
     * @throws IOException
     * @throws ScmCommunicationException
     */
    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
        // do nothing
    }

    public void handleStdErr(InputStream stderrStream) throws IOException, ScmCommunicationException {
        // TODO optimize this into a single stream
        handleStdErr(new SimpleLineReader(new InputStreamReader(stderrStream)));
    }

    public void handleStdErr(ITypedInputStream<String> stderrStream) throws IOException, ScmCommunicationException {
        // All of stderr is read before any decision is made.
        List<String> stderr = TypedInputStreamUtils.readAll(stderrStream);
        handleStderr(stderr);
    }

    /**
     * Any stderr output fails the command, even when the process exits with code 0.
     */
    protected void handleStderr(List<String> stderr) throws ScmCommunicationException {
        if (stderr.isEmpty()) {
            // all good here
            return;
        }

        // Only the first stderr line is checked for a login problem.
        if (isAuthenticationError(stderr.get(0))) {
            throw new ScmCommunicationException("You need to log into the AccuRev server.  Message from AccuRev: " + stderr.get(0));
        }
        throw new ScmCommunicationException(Joiner.on('\n').join(stderr));
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    /**
     * Blank or null lines never count. Otherwise any case-insensitive match anywhere in the line
     * counts, such as "Not authenticated".
     */
    static boolean isAuthenticationError(String line) {
        if (StringUtils.isBlank(line)) {
            return false;
        }
        return PATTERN_NOT_AUTHENTICATED.matcher(line).find();
    }

    // turns the check of the required configuration off (or on) for all commands
    static void skipConfigurationAssertion(boolean skip) {
        // This is static, so it affects every command constructed afterwards, not only the next
        // one.
        skipConfigAssertion = skip;
    }

    private static boolean skipConfigAssertion = false;

    private final String depot;
    private final File accurevExe;
    private final AccuRevClientConfiguration clientConfig;
    private File top;
    private boolean hasAssertedConfigRequirement = false;

    private static final Pattern PATTERN_NOT_AUTHENTICATED =
            Pattern.compile("not\\sauthenticated", Pattern.CASE_INSENSITIVE);
}
