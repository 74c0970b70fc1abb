/*
 * Implements IPerforceClient by running the p4 command-line tool. Each operation builds a
 * PerforceCommand object from the shared CommandLineClientOptions, runs it through
 * CommandLine.executeCommandLine via executeCommand, and then reads the parsed result back from
 * that same command object. The options, built once in create, hold the port, user, client,
 * charset and password used by every command, and they also answer the configuration getters
 * directly. Some operations chain several steps under one progress monitor: print writes content
 * to a temp file and then reads it back, and change reads a changelist spec, edits it and writes
 * it back.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.CommandLineBase;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Implementation of IPerforceClient that invokes the perforce client utilities to generate data.
 */
class P4CommandLineClient implements IPerforceClient {
    /**
     * Connection and behaviour settings shared by every command this client creates; the getters
     * below read it without running p4.
     */
    protected final CommandLineClientOptions options;

    /**
     * Builds the options from the SCM options and wraps them; the constructor is protected, so
     * this factory is the public way to obtain an instance.
     */
    public static P4CommandLineClient create(IScmOptions scmOptions, IProgressMonitor monitor) throws ScmConfigurationException,
                                                                                                      ScmCommunicationException {
        CommandLineClientOptions options = new CommandLineClientOptions(scmOptions, monitor);
        return new P4CommandLineClient(options);
    }


    protected P4CommandLineClient(CommandLineClientOptions options) {
        this.options = options;
    }

    @Override
    public void testConnection(IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException {
        // A counters command serves as the connection test; a PerforceNeedPasswordException is
        // rethrown as ScmConfigurationException, so the caller treats a missing or rejected login
        // as a configuration problem rather than a communication failure.
        try {
            PerforceCommandCounters countersCmd = new PerforceCommandCounters(options);
            CommandLine.executeCommandLine(countersCmd, monitor);
        } catch (PerforceNeedPasswordException e) {
            throw new ScmConfigurationException(e.getMessage(), e);
        }
    }

    @Override
    public String getDisplayableConfiguration() {
        // The password is not included, and unset fields print as "null"; a typical result reads
        // P4PORT=host:1666; P4USER=u; P4CLIENT=c; P4CHARSET=utf8.
        return new StringBuilder().append("P4PORT=").append(options.p4port).append(";")
                .append(" P4USER=").append(options.p4user).append(";")
                .append(" P4CLIENT=").append(options.p4client).append(";")
                .append(" P4CHARSET=").append(options.p4charset).toString();
    }

    @Override
    public String getP4Port() {
        return options.p4port;
    }

    @Override
    public String getServerAddress() {
        return options.serverAddress;
    }

    @Override
    public IClient getP4Client(IProgressMonitor monitor) throws ScmCommunicationException {
        // A null or empty p4client means no client workspace is configured, and null is returned
        // instead of running a client dump.
        return StringUtils.isEmpty(options.p4client) ? null : client(options.p4client, monitor);
    }

    @Override
    public String getUserName() {
        return options.p4user;
    }

    @Override
    public boolean isChangeContentTrigger() {
        return options.changeContentTrigger;
    }

    @Override
    public boolean ignoreIntegrationHistory() {
        return options.ignoreIntegrationHistory;
    }

    @Override
    public void logStatus(Log log, IProgressMonitor monitor) throws ScmCommunicationException {
        // Nine diagnostic commands each get 100 of the 900 work units, and each one's output goes
        // to a PerforceCommandText.
        monitor.beginTask("Logging status of Perforce Client Configuration", 900);
        log.debug("p4port=" + options.p4port);
        log.debug("p4user=" + options.p4user);
        log.debug("p4client=" + options.p4client);
        // Only the password length is logged, never its value.
        log.debug("configured p4passwd=" + (options.password == null ? "null" : options.password.length() + " characters"));
        log.debug("parsed server version=" + options.p4serverVersion);
        CommandLine.executeCommandLine(new PerforceCommandText(options, "info"), new SubProgressMonitor(monitor, 100));
        CommandLine.executeCommandLine(new PerforceCommandText(options, "set"), new SubProgressMonitor(monitor, 100));
        CommandLine.executeCommandLine(new PerforceCommandText(options, "counters"), new SubProgressMonitor(monitor, 100));
        CommandLine.executeCommandLine(new PerforceCommandText(options, "user", new String[]{"-o"}), new SubProgressMonitor(monitor, 100));
        CommandLine.executeCommandLine(new PerforceCommandText(options, "client", new String[]{"-o"}), new SubProgressMonitor(monitor, 100));
        CommandLine.executeCommandLine(new PerforceCommandText(options, "login", new String[]{"-s"}), new SubProgressMonitor(monitor, 100));
        CommandLine.executeCommandLine(new PerforceCommandText(options, "tickets"), new SubProgressMonitor(monitor, 100));
        // The configured user's own groups are listed first, then all groups on the server.
        CommandLine.executeCommandLine(new PerforceCommandText(options, "groups", new String[]{options.p4user}), new SubProgressMonitor(monitor, 100));
        CommandLine.executeCommandLine(new PerforceCommandText(options, "groups"), new SubProgressMonitor(monitor, 100));
        monitor.done();
    }

    @Override
    public List<IFstat> fstat(File localPath, IProgressMonitor monitor) throws CommandLineExeMissingException,
                                                                               ScmCommunicationException {
        return executeCommand(new PerforceCommandFstat(options, localPath), monitor).getResults();
    }

    @Override
    public List<IFstat> fstat(String depotPath, IProgressMonitor monitor) throws ScmCommunicationException {
        return executeCommand(new PerforceCommandFstat(options, depotPath), monitor).getResults();
    }

    @Override
    public List<IOpened> opened(IProgressMonitor monitor) throws ScmCommunicationException {
        return executeCommand(new PerforceCommandOpened(options), monitor).getResults();
    }

    @Override
    public IOpened opened(File localPath, IProgressMonitor monitor) throws ScmCommunicationException {
        // Only the first opened record for the file is returned.
        return SmartBearUtils.getFirstObject(executeCommand(new PerforceCommandOpened(options, localPath), monitor).getResults());
    }

    @Override
    public IDescribe describe(int change, IProgressMonitor monitor) throws ScmCommunicationException {
        return executeCommand(new PerforceCommandDescribe(options, change), monitor).getResult();
    }

    @Override
    public List<IDiff2> diff2(List<String> clientArgs, IProgressMonitor monitor) throws ScmCommunicationException {
        return executeCommand(new PerforceCommandDiff2ListOnly(options, clientArgs), monitor).getResults();
    }

    @Override
    public List<IPerforceUser> users(IProgressMonitor monitor) throws ScmCommunicationException {
        return executeCommand(new PerforceCommandUsers(options), monitor).getResults();
    }

    @Override
    public void submit(int change, IProgressMonitor monitor) throws ScmCommunicationException {
        executeCommand(new PerforceCommandSubmit(options, change), monitor);
    }

    @Override
    public List<IResolved> resolved(String localPath, IProgressMonitor monitor) throws ScmCommunicationException {
        return executeCommand(new PerforceCommandResolved(options, localPath), monitor).getResults();
    }

    @Override
    public List<IFileLog> filelog(String fullVersion, int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException {
        return executeCommand(new PerforceCommandFilelog(options, fullVersion, numRevisionsWanted), monitor).getResults();
    }

    @Override
    public IWhere where(String queryPath, IProgressMonitor monitor) throws ScmCommunicationException {
        return executeCommand(new PerforceCommandWhere(options, queryPath), monitor).getResult();
    }

    @Override
    public IWhere where(File workingDir, IProgressMonitor monitor) throws ScmCommunicationException {
        return executeCommand(new PerforceCommandWhere(options, workingDir), monitor).getResult();
    }

    /**
     * PerforceCommandProtects itself is the IProtects result, so the executed command object is
     * returned directly.
     */
    @Override
    public IProtects protects(String user, InetAddress host, String depotPath, IProgressMonitor monitor) throws
                                                                                                                                                            ScmCommunicationException {
        return executeCommand(new PerforceCommandProtects(options, user, host, depotPath), monitor);
    }

    @Override
    public byte[] print(String revisionPath, int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        // p4 print writes into a temp file whose content is then read back; the monitor is split
        // into 80 units for the print and 20 for reading back.
        File tempFile = null;
        byte[] content;
        monitor.beginTask("Getting content of Perforce revision", 100);
        try {
            tempFile = File.createTempFile("perforcedata", null);
            PerforceCommandPrint print = new PerforceCommandPrint(options, StringUtils.defaultString(revisionPath), tempFile);
            executeCommand(print, new SubProgressMonitor(monitor, 80));
            // On non-Windows systems a revision of file type symlink is read as a link through
            // readlink, and its target path is returned as the content; on Windows, or for other
            // types, the file bytes are read with maxContentSize passed along.
            if ((!SystemUtils.IS_OS_WINDOWS) && "symlink".equals(print.getFileType())) {
                content = CommandReadLink.readSymlinkAsBytes(tempFile, new SubProgressMonitor(monitor, 20));
            } else {
                content = ScmUtils.getFileContent(tempFile, maxContentSize, new SubProgressMonitor(monitor, 20));
                // A null from getFileContent is turned into an empty array, so a successful call
                // never returns null.
                content = content == null ? ArrayUtils.EMPTY_BYTE_ARRAY : content;
            }
        } catch (IOException e) {
            // Temp file creation and read failures surface as ScmCommunicationException.
            throw new ScmCommunicationException(e);
        } finally {
            // The temp file is deleted on success and on failure alike; the boolean returned by
            // delete is not checked.
            if (tempFile != null) {
                tempFile.delete();
            }
        }

        monitor.done();
        return content;
    }

    @Override
    public Date job(String jobName, IProgressMonitor monitor) throws ScmCommunicationException {
        // Only the job's date is returned; the dump command's other fields are not used here.
        return executeCommand(PerforceCommandJob.getDumpCommand(options, jobName), monitor).getDate();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Integer> fixes(String jobName, IProgressMonitor monitor) throws ScmCommunicationException {
        PerforceCommandFixes fixes = new PerforceCommandFixes(options, null, jobName);
        // The mapping is keyed by job name, and the value for jobName is cast to a set of
        // changelist numbers without a runtime check.
        return (Set<Integer>) executeCommand(fixes, monitor).getJobToChangelistsMapping().get(jobName);
    }

    /**
     * Executes the command and returns the reference passed in.
     */
    private static <C extends CommandLineBase> C executeCommand(C command, IProgressMonitor monitor)
            throws CommandLineExeMissingException, ScmCommunicationException {
        // Returning the same command lets callers chain the getter that reads its parsed output,
        // as in executeCommand(cmd, monitor).getResults().
        CommandLine.executeCommandLine(command, monitor);
        return command;
    }

    /**
     * Updates the changelist description to the value in the description field.
     * <p/>
     * Implemented by reading the changelist spec, setting the description in the spec, and writing the spec back.
     */
    @Override
    public void change(int change, String description, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("updating changelist description", 100);
        // The spec is read first and only its Description is replaced, so every other field
        // written back by the update keeps the value just read; each half gets 50 of the 100 work
        // units.
        PerforceSpec spec = executeCommand(new PerforceCommandChangeDump(options, change), new SubProgressMonitor(monitor, 50)).getSpec();
        spec.setProperty("Description", description);
        executeCommand(new PerforceCommandChangeUpdate(options, spec), new SubProgressMonitor(monitor, 50));
        monitor.done();
    }

    @Override
    public Collection<String> files(String fileSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        // Returns the depot paths that the files command collected for the file spec.
        return executeCommand(new PerforceCommandFiles(options, fileSpec), monitor).getDepotPaths();
    }

    @Override
    public IClient client(String client, IProgressMonitor monitor) throws ScmCommunicationException {
        // Dumps the named client spec; getP4Client also goes through this method.
        return executeCommand(PerforceCommandClient.getDumpCommand(options, client), monitor).getClientSpec();
    }

    @Override
    public List<File> diff(IPerforceClient.DiffOutputCriteria criteria, IProgressMonitor monitor) throws ScmCommunicationException {
        // Lists the local files that the diff command reports for the given output criteria.
        return executeCommand(new PerforceCommandDiff(options, criteria), monitor).getFiles();
    }
}
