/*
 * Wraps one lazily built command runner from the Integrity Java API and its lifecycle. getRunner
 * builds the runner on first use, trying API minor versions from lowest to highest, then hands a
 * MksRelease task to ShutdownHooks. connect applies host, port and credentials from the options as
 * runner defaults, runs a connect command and takes a host:port name and a user from its response.
 * release drops the runner and its session, so a later getRunner call builds a fresh runner. All
 * methods share the transient runner field, and user and connectionName are written only while
 * they are still empty.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.CmdRunner;
import com.mks.api.IntegrationPoint;
import com.mks.api.IntegrationPointFactory;
import com.mks.api.Session;
import com.mks.api.response.APIException;
import com.mks.api.response.Response;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.ShutdownHooks;
import com.welvitro.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksConnection
{
    public CmdRunner getRunner() throws ScmCommunicationException
    {
        // The runner is built only while the field is null; after release clears it, the next call
        // builds a new runner and adds another release task.
        if( runner == null )
        {
            try
            {
                // Failing to create the temp log file is only logged, and the connection goes
                // ahead without the log property. The property holds the file's full path.
                File logFile = PathUtils.createTempFile("mksapi", ".log");
                logFile.deleteOnExit();
                System.setProperty("IntegrityAPI.log.filename", logFile.getAbsolutePath());
            }
            catch(IOException e1)
            {
                MksConnection.LOG.info("Unable to create PTC client log file");
            }

            try
            {
                IntegrationPointFactory factory = IntegrationPointFactory.getInstance();
                IntegrationPoint point = null;

                // Try each supported minor API version until one is accepted
                for(int minorVersion = MksConnection.API_VERSION_MINOR_MIN; point == null && MksConnection.API_VERSION_MINOR_MAX >= minorVersion; ++minorVersion)
                {
                    try
                    {
                        // With MIN 9 and MAX 12 the versions 4.9, 4.10, 4.11 and 4.12 are tried in
                        // that order, and the loop condition stops at the first one that returns a
                        // point.
                        point = factory.createLocalIntegrationPoint(MksConnection.API_VERSION_MAJOR, minorVersion);
                    }
                    catch(APIException e)
                    {
                        // A rejected version below the maximum is only logged. A rejection at 12
                        // throws, so once the loop ends without throwing, point is never null and
                        // the calls below cannot hit a null point.
                        if(minorVersion < MksConnection.API_VERSION_MINOR_MAX)
                        {
                            MksConnection.LOG.debug("Minor version unsupported: 4." + minorVersion + ". Retrying with next version");
                        }
                        else
                        {
                            throw new ScmCommunicationException("No supported API Version found", e);
                        }
                    }
                }

                point.setAutoStartIntegrityClient(true);

                Session session = point.getCommonSession();
                session.setAutoReconnect(true);

                // release later fetches this session back through the runner to free it, so the
                // session is never held in a field of its own.
                this.runner = session.createCmdRunner();
            }
            catch(APIException e)
            {
                // Any APIException from the factory, the session or the runner is wrapped here,
                // and the throw skips the shutdown registration below.
                throw new ScmCommunicationException(e);
            }

            // The task is added only after a runner exists; when it runs it calls release with a
            // NullProgressMonitor, so it needs no progress UI.
            ShutdownHooks.add(new MksConnection.MksRelease(this));
        }

        return this.runner;
    }

    /**
     * Runnable that keeps a reference to one connection and releases it when run, for use as a
     * shutdown task.
     */
    static class MksRelease implements Runnable
    {
        private final MksConnection connection;


        public MksRelease(MksConnection connection)
        {
            this.connection = connection;
        }

        @Override
        public void run()
        {
            this.connection.release(new NullProgressMonitor());
        }
    }


    /**
     * The monitor gets two units: one for building the runner and one handed as a sub-monitor to
     * the connect command. On an exception, monitor.done is never reached.
     */
    public void connect(IScmOptions options, IProgressMonitor monitor) throws ScmCommunicationException
    {
        String host = options.getMksHost();
        // 0 is the fallback here, and any port that is not above 0 leaves the runner's default
        // port unchanged.
        int port = NumberUtils.parseInteger(options.getMksPort(), 0);
        String user = options.getMksUser();
        String password = options.getMksPasswd();

        monitor.beginTask("Connecting to PTC", 2);
        this.getRunner();
        monitor.worked(1);

        if(StringUtils.isNotBlank(host))
        {
            this.runner.setDefaultHostname(host);
        }

        if(port > 0)
        {
            this.runner.setDefaultPort(port);
        }

        // The password is applied only together with a non-blank user; a password given with a
        // blank user is ignored.
        if(StringUtils.isNotBlank(user))
        {
            this.runner.setDefaultUsername(user);
            this.runner.setDefaultPassword(password);
        }

        PrintStream systemOut = System.out;

        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // System.out is a JVM-wide stream. While the command runs, anything printed to it goes
            // into the buffer and is then sent to the debug log, and the finally block restores
            // the saved stream even when the command fails.
            System.setOut(new PrintStream(buffer));
            MksCommandConnect cmd = new MksCommandConnect(null);
            cmd.execute(this.getRunner(), new SubProgressMonitor(monitor, 1));
            // Name and user come from the connect response, so getName and getUser reflect the
            // server the command actually reached.
            this.setName(cmd.getResponse());
            LOG.debug(buffer.toString());
        }
        catch(Exception e)
        {
            // Only a refused connection gets a platform hint. On Linux, or on Windows when the
            // architecture string contains "64", a specific message is thrown; every other case
            // falls through to the plain wrap below.
            if(StringUtils.contains(e.getMessage(), "Connection refused"))
            {
                if(SystemUtils.IS_OS_LINUX)
                {
                    throw new ScmCommunicationException("Verify the PTC Integrity client installation directory is in environment variables PATH and LD_LIBRARY_PATH", e);
                }

                if(SystemUtils.IS_OS_WINDOWS && StringUtils.contains(SystemUtils.OS_ARCH, "64"))
                {
                    throw new ScmCommunicationException("PTC not supported on a 64-bit Windows JRE", e);
                }
            }

            throw new ScmCommunicationException(e);
        }
        finally
        {
            System.setOut(systemOut);
        }

        monitor.done();
    }

    /**
     * The method never throws. Each failure is logged and the next step still runs, and the
     * monitor always gets its two units. With no runner, it only advances the monitor.
     */
    public void release(IProgressMonitor monitor)
    {
        monitor.beginTask("Release PTC command runner", 2);

        Session session = null;

        if(this.runner != null)
        {
            try
            {
                // The session has to be read before the runner is released, because the runner is
                // the only path to it.
                session = this.runner.getSession();
                this.runner.release();
            }
            catch(APIException e)
            {
                LOG.error("Failed to release the PTC runner", e);
            }
            finally
            {
                // Clearing the field in finally means a failed release still forces getRunner to
                // build a new runner.
                this.runner = null;
            }
        }

        monitor.worked(1);

        if(session != null)
        {
            try
            {
                try
                {
                    session.release(true);
                    session = null;
                }
                catch(IOException e)
                {
                    LOG.error("Failed to clearly release the PTC session i/o error.", e);
                    session = null;
                }
                catch(APIException e)
                {
                    LOG.error("Failed to clearly release the session to the PTC Client.", e);
                    session = null;
                }
                catch(Throwable e)
                {
                    LOG.error("Unexpected error releasing PTC session", e);
                    session = null;
                }
            }
            finally
            {
                session = null;
            }
        }

        monitor.worked(1);
        monitor.done();
    }

    public String getUser()
    {
        // Returns an empty string rather than null before a connect has filled the user.
        return StringUtils.defaultString(this.user);
    }

    public String getName()
    {
        // Null until a connect succeeds, and also null when the response gave a blank host or a
        // port not above 0.
        return this.connectionName;
    }

    /**
     * Each of the two fields is filled only while empty, so a later connect keeps the first name
     * and user it recorded.
     */
    private void setName(Response response)
    {
        if(StringUtils.isEmpty(this.connectionName))
        {
            String hostName = response.getConnectionHostname();

            try
            {
                InetAddress host = InetAddress.getByName(hostName);
                String canonicalHostName = host.getCanonicalHostName();
                LOG.debug("getCanonicalHostName for PTC server is " + canonicalHostName);

                // Keep the original name if the canonical one is only a shortened prefix of it
                boolean truncated = canonicalHostName.length() < hostName.length() && Strings.startsWithIgnoreCase(hostName, canonicalHostName);

                // For example, if the response names "alpha.beta" and the lookup gives "alpha",
                // truncated is true and "alpha.beta" is kept. A canonical name that is longer, or
                // that is not a prefix, replaces it.
                if(!truncated)
                {
                    hostName = canonicalHostName;
                }
            }
            catch(UnknownHostException e)
            {

                // When the lookup fails, the name from the response is used unchanged.
                LOG.debug("Unable to canonicalize PTC hostname", e);
            }

            this.connectionName = MksConnection.createConnectionName(hostName, response.getConnectionPort());
            LOG.debug("PTC connection name set to " + this.connectionName);
        }

        if(StringUtils.isEmpty(this.user))
        {
            this.user = response.getConnectionUsername();
        }

    }

    @Override
    public String toString()
    {
        // The false argument leaves transient fields out, so the runner is never printed.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE, false);
    }

    private static String createConnectionName(String host, int port)
    {
        // For example, host "alpha" with port 7001 gives "alpha:7001"; a blank host or a port of 0
        // gives null.
        return StringUtils.isNotBlank(host) && port > 0 ? host + ':' + port : null;
    }

    private String user;
    private String connectionName;
    /**
     * Transient keeps the live runner out of Java serialization and out of toString.
     */
    private transient CmdRunner runner;

    private static final Log LOG = LogFactory.getLog(MksConnection.class);
    private static final int API_VERSION_MAJOR = 4;
    /**
     * The minimum and maximum bound the range of minor versions that getRunner tries, both ends
     * included.
     */
    private static final int API_VERSION_MINOR_MIN = 9;
    private static final int API_VERSION_MINOR_MAX = 12;
}
