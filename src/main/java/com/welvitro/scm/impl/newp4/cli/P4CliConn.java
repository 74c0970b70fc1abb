/*
 * Implements the Perforce connection interface by running the p4 command-line executable once per
 * request through a shared ScmCmdRunner. Each command gets the executable path and the same
 * environment map. The constructor builds that map from its arguments, fills the gaps with p4 set
 * values and blanks P4CONFIG. The executeTextCmd and executeStreamCmd paths react to a
 * login-related error by running p4 login and retrying once with the returned ticket, which is
 * kept in ambientTicket for later calls. On the unicode-server error they clear P4CHARSET and
 * retry once instead. Construction runs the version, info and set commands in that order, so it
 * can itself fail with a communication error.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.collections.Pair;
import com.welvitro.func.UnsafeLambda;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmdRunner;
import com.welvitro.scm.impl.newp4.IP4Conn;
import com.welvitro.scm.impl.newp4.P4ChangeDescription;
import com.welvitro.scm.impl.newp4.P4ClientSpec;
import com.welvitro.scm.impl.newp4.P4ConnectionInfo;
import com.welvitro.scm.impl.newp4.P4Diff2;
import com.welvitro.scm.impl.newp4.P4FileLog;
import com.welvitro.scm.impl.newp4.P4Fstat;
import com.welvitro.scm.impl.newp4.P4Job;
import com.welvitro.scm.impl.newp4.P4OpenedFile;
import com.welvitro.scm.impl.newp4.P4ResolvedFile;
import com.welvitro.scm.impl.newp4.P4User;
import com.welvitro.scm.impl.newp4.PerforceExeVersionSpec;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class P4CliConn implements IP4Conn {
    /**
     * Substrings matched against the combined exception text (message plus cause message) to
     * choose a recovery path; the first three mean a login is needed, the last means the server
     * lacks unicode support.
     */
    private static final String PASSWORD_INVALID_OR_UNSET_ERROR = "Perforce password (P4PASSWD) invalid or unset.";
    private static final String LOGIN_AGAIN_ERROR = "please login again";
    private static final String LOGIN_ERROR = "use 'p4 login'";
    private static final String UNICODE_CLIENT_ERROR = "Unicode clients require a unicode enabled server";

    /**
     * The client version comes from p4 version and the server version from the cached p4 info;
     * shelve support requires both.
     */
    private PerforceExeVersionSpec clientVersion;
    private PerforceExeVersionSpec serverVersion;
    private ScmCmdRunner runner;
    private String p4ExePath;
    /**
     * Environment handed to every command this connection runs; it is changed later by per-call
     * P4CLIENT swaps and by clearing P4CHARSET after a unicode error.
     */
    private Map<String, String> extraEnv;
    private P4ConnectionInfo info;
    /**
     * Holds the parsed client spec after the first clientSpec call; null until then.
     */
    private ClosureReturn<P4ClientSpec> client;
    /**
     * Ticket from the last p4 login, used to wrap later commands; reset to null when a
     * ticket-wrapped retry still reports a login error.
     */
    private String ambientTicket = null;

    public P4CliConn(ScmCmdRunner runner, String p4ExePath, String P4PORT, String P4CLIENT, String P4PASSWD,
                     String P4USER, String P4CHARSET, String P4COMMANDCHARSET) throws ScmCommunicationException {
        this.runner = runner;
        this.p4ExePath = p4ExePath;

        extraEnv = Maps.newHashMap();
        // Blank port, user, password and client are left out so p4 uses its own settings for them,
        // while the charsets are added whenever they are non-null, even if empty.
        if( StringUtils.isNotBlank(P4PORT) )
            extraEnv.put("P4PORT", P4PORT);
        if( StringUtils.isNotBlank(P4USER) )
            extraEnv.put("P4USER", P4USER);
        if( StringUtils.isNotBlank(P4PASSWD) )
            extraEnv.put("P4PASSWD", P4PASSWD);
        if( StringUtils.isNotBlank(P4CLIENT) )
            extraEnv.put("P4CLIENT", P4CLIENT);
        if( P4CHARSET != null )
            extraEnv.put("P4CHARSET", P4CHARSET);
        if( P4COMMANDCHARSET != null )
            extraEnv.put("P4COMMANDCHARSET", P4COMMANDCHARSET);
        // an unrecognized language makes p4 fall back to its built-in English messages
        extraEnv.put("P4LANGUAGE", "forceBuiltinEnglishByUsingUnrecognized");

        // Goes through executeTextCmd, so the login and charset retries already apply to this
        // first command.
        clientVersion = (PerforceExeVersionSpec) executeTextCmd(new P4VersionCmd());
        // A product of P4V means the path points at the visual client, so the error names a p4
        // executable in the same directory.
        if ("P4V".equals(clientVersion.product)) {
            throw new ScmCommunicationException("Expected command line client executable, but received visual client. Did you mean " + suggestedPath(p4ExePath) + "?");
        }

        // Fetching the server version fills the info cache, so later connectionInfo calls reuse
        // this result.
        serverVersion = connectionInfo().serverVersion;

        // Runs after the explicit settings and P4LANGUAGE are in place, so p4 set can only add
        // keys that are still missing.
        getP4SetOptions();
    }

    /**
     * Keeps the directory and a .exe suffix (checked case-insensitively) but replaces the file
     * name with p4; e.g. /opt/tools/p4v gives /opt/tools/p4, P4V.EXE gives p4.exe, and a bare p4v
     * with no parent gives p4.
     */
    private static String suggestedPath(String p4ExePath) {
        File p4 = new File(p4ExePath);
        String base = "p4";
        if (p4ExePath.toLowerCase().endsWith(".exe"))
            base += ".exe";
        String parentDir = p4.getParent();
        if (parentDir != null)
            base = parentDir + File.separator + base;
        return base;
    }

    /**
     * Copies each variable reported by p4 set into extraEnv unless the key is already there, so
     * constructor values win; e.g. a P4PORT given to the constructor stays, while a P4USER known
     * only to p4 set is added.
     */
    private void getP4SetOptions() throws ScmCommunicationException {
        P4SetCmd cmd = new P4SetCmd();
        Map<String, String> env = executeTextCmd(cmd);
        for (Map.Entry<String, String> option : env.entrySet()) {
            if (!extraEnv.containsKey(option.getKey()))
                extraEnv.put(option.getKey(), option.getValue());
        }

        // keep p4 from picking up settings from a config file
        extraEnv.put("P4CONFIG", "\"\"");
    }

    /**
     * Both executables must support shelves; otherwise the shelve methods below return null or an
     * empty list without running p4.
     */
    private boolean supportsShelvesets() {
        return serverVersion.supportsShelvesets() && clientVersion.supportsShelvesets();
    }

    /**
     * Wraps the command together with the ticket and hands the wrapper, not the command itself, to
     * the runner.
     */
    private <R, C extends ConfigableCmd & IScmTextCmd<R>> R executeTextCmdWithWrapper(C cmd, String ticket)
            throws ScmCommunicationException {
        P4TicketTextCmdWrapper<R, IScmTextCmd<R>> wrapper = new P4TicketTextCmdWrapper<R, IScmTextCmd<R>>(cmd, ticket);
        return runner.run(wrapper);
    }

    /**
     * Points P4CLIENT at the given workspace for one command, then restores the earlier value, or
     * removes the key if there was none, even when the command throws.
     */
    private <R, C extends ConfigableCmd & IScmTextCmd<R>> R executeTextCmd(String client, C cmd) throws ScmCommunicationException {
        String oldClient = extraEnv.get("P4CLIENT");
        try {
            extraEnv.put("P4CLIENT", client);
            return executeTextCmd(cmd);
        } finally {
            if (oldClient != null)
                extraEnv.put("P4CLIENT", oldClient);
            else
                extraEnv.remove("P4CLIENT");
        }
    }

    /**
     * Gives the command the executable and shared environment, then runs it wrapped with the
     * cached ticket if one exists, or plain otherwise. A login failure triggers one p4 login and
     * one ticket-wrapped retry; a unicode-server failure clears P4CHARSET and retries once,
     * unwrapped; any other failure is rethrown as is.
     */
    private <R, C extends ConfigableCmd & IScmTextCmd<R>> R executeTextCmd(C cmd) throws ScmCommunicationException {
        cmd.setExe(p4ExePath);
        cmd.setEnv(extraEnv);

        String ticket = ambientTicket;
        try {
            if (null != ticket)
                return executeTextCmdWithWrapper(cmd, ticket);
            else
                return runner.run(cmd);
        } catch (ScmCommunicationException e) {
            String message = getExceptionMessage(e);
            // Login is tested before the unicode case, so a message matching both takes the login
            // path.
            if (isNeedLogin(message)) {
                ticket = login();
                try {
                    return executeTextCmdWithWrapper(cmd, ticket);
                } catch (ScmCommunicationException e1) {
                    // A login error even with the fresh ticket drops it, so the next command
                    // starts unwrapped instead of reusing a rejected ticket.
                    if (isNeedLogin(getExceptionMessage(e1)))
                        ticket = null;
                    throw e1;
                }
            } else if (isUnicodeClientError(message)) {
                // retry without a charset against a non-unicode server
                try {
                    // The empty P4CHARSET stays in extraEnv, so later commands run without a
                    // charset as well.
                    extraEnv.put("P4CHARSET", "");
                    return runner.run(cmd);
                } catch (ScmCommunicationException e1) {
                    throw e1;
                }
            } else {
                throw e;
            }
        } finally {
            // Runs on success and failure alike; on the plain and unicode paths ticket still holds
            // the old ambient value, so only a new login or a rejected ticket changes it.
            ambientTicket = ticket;
        }
    }

    /**
     * Stream-command counterpart of the text wrapper helper above.
     */
    private <R, C extends ConfigableCmd & IScmStreamCmd<R>> R executeStreamCmdWithWrapper(C cmd, String ticket)
            throws ScmCommunicationException {
        P4TicketStreamCmdWrapper<R, IScmStreamCmd<R>> wrapper = new P4TicketStreamCmdWrapper<R, IScmStreamCmd<R>>(cmd, ticket);
        return runner.run(wrapper);
    }

    /**
     * Stream-command counterpart of the per-client text variant, with the same restore of P4CLIENT
     * in finally.
     */
    private <R, C extends ConfigableCmd & IScmStreamCmd<R>> R executeStreamCmd(String client, C cmd) throws ScmCommunicationException {
        String oldClient = extraEnv.get("P4CLIENT");
        try {
            extraEnv.put("P4CLIENT", client);
            return executeStreamCmd(cmd);
        } finally {
            if (oldClient != null)
                extraEnv.put("P4CLIENT", oldClient);
            else
                extraEnv.remove("P4CLIENT");
        }
    }

    /**
     * Same ticket, login-retry and charset-retry rules as executeTextCmd, for commands that read
     * their output as a stream.
     */
    private <R, C extends ConfigableCmd & IScmStreamCmd<R>> R executeStreamCmd(C cmd) throws ScmCommunicationException {
        cmd.setExe(p4ExePath);
        cmd.setEnv(extraEnv);

        String ticket = ambientTicket;
        try {
            if (null != ticket)
                return executeStreamCmdWithWrapper(cmd, ticket);
            else
                return runner.run(cmd);
        } catch (ScmCommunicationException e) {
            String message = getExceptionMessage(e);
            if (isNeedLogin(message)) {
                ticket = login();
                try {
                    return executeStreamCmdWithWrapper(cmd, ticket);
                } catch (ScmCommunicationException e1) {
                    if (isNeedLogin(getExceptionMessage(e1)))
                        ticket = null;
                    throw e1;
                }
            } else if (isUnicodeClientError(message)) {
                // retry without a charset against a non-unicode server
                try {
                    extraEnv.put("P4CHARSET", "");
                    return runner.run(cmd);
                } catch (ScmCommunicationException e1) {
                    throw e1;
                }
            } else {
                throw e;
            }
        } finally {
            ambientTicket = ticket;
        }
    }

    /**
     * Appends the cause's message after a space so the pattern checks also see text carried by the
     * cause; e.g. message "failed" with cause "use 'p4 login'" gives "failed use 'p4 login'".
     */
    private static String getExceptionMessage(ScmCommunicationException e) {
        String message = e.getMessage();
        if (e.getCause() != null)
            message += " " + e.getCause().getMessage();
        return message;
    }

    private static boolean isNeedLogin(String message) {
        return (message.contains(LOGIN_AGAIN_ERROR)
                || message.contains(LOGIN_ERROR)
                || message.contains(PASSWORD_INVALID_OR_UNSET_ERROR));
    }

    private static boolean isUnicodeClientError(String message) {
        return message.contains(UNICODE_CLIENT_ERROR);
    }

    /**
     * Runs p4 login directly through the runner, outside the retry logic, and returns the ticket
     * string the command yields; a failure here reaches the caller of the original command.
     */
    private String login() throws ScmCommunicationException {
        P4LoginCmd login = new P4LoginCmd();
        login.setExe(p4ExePath);
        login.setEnv(extraEnv);
        return runner.run(login);
    }


    /**
     * p4 info runs at most once per successful call; if it throws, info stays null and the next
     * call tries again.
     */
    @Override
    public P4ConnectionInfo connectionInfo() throws ScmCommunicationException {
        if (info != null)
            return info;
        else
            return info = executeTextCmd(new P4InfoCmd());
    }

    /**
     * Parses p4 client -o on the first call and keeps the result in a ClosureReturn; later calls
     * read it back from the holder without running p4 again.
     */
    @Override
    public P4ClientSpec clientSpec() throws ScmCommunicationException {
        if (client != null)
            return client.get();
        else
            return (client = new ClosureReturn<P4ClientSpec>(executeStreamCmd(new P4ClientDashO()))).get();
    }

    @Override
    public String resolveVersionSpecForDepotPath(String depotPath, String versionSpec) throws ScmCommunicationException {
        // Runs fstat for the path at the given version and returns its head revision as a
        // #-prefixed spec; e.g. headRev 7 gives "#7".
        P4FstatCmd cmd = new P4FstatCmd(Collections.singletonList(Pair.of(depotPath, versionSpec)));
        P4Fstat fstat = SmartBearUtils.getFirstObject(executeStreamCmd(cmd));
        return "#" + fstat.headRev;
    }

    @Override
    public void print(String depotPath, String versionSpec, UnsafeLambda<Void, InputStream, IOException> handler) throws ScmCommunicationException {
        P4PrintCmd cmd = new P4PrintCmd(depotPath, versionSpec, handler);
        executeStreamCmd(cmd);
    }

    @Override
    public List<P4ChangeDescription> listLocalChanges() throws ScmCommunicationException {
        // Pending changes are limited to the client and user named in the cached info.
        P4ConnectionInfo localInfo = connectionInfo();
        P4ChangesCmd cmd = new P4ChangesCmd(localInfo.clientName, localInfo.userName, "pending");
        return executeStreamCmd(cmd);
    }

    @Override
    public P4ChangeDescription describe(String id) throws ScmCommunicationException {
        P4DescribeCmd cmd = new P4DescribeCmd(id);
        return executeStreamCmd(cmd);
    }

    @Override
    public P4ChangeDescription.P4ChangeInfo getChangelistInfo(String changeId) throws ScmCommunicationException {
        P4GetChangelistInfoCmd cmd = new P4GetChangelistInfoCmd(changeId);
        return executeStreamCmd(cmd);
    }

    @Override
    public P4ChangeDescription describeShelved(String id) throws ScmCommunicationException {
        // Returns null without running p4 when either executable lacks shelve support.
        if (!supportsShelvesets())
            return null;

        P4DescribeShelvedCmd cmd = new P4DescribeShelvedCmd(id);
        return executeStreamCmd(cmd);
    }

    @Override
    public List<P4OpenedFile> opened(String client, String id) throws ScmCommunicationException {
        P4OpenedCmd cmd = new P4OpenedCmd(client, id);
        return executeStreamCmd(cmd);
    }

    @Override
    public List<P4FileLog> fileLog(int numRevisionsWanted, String fileSpec) throws ScmCommunicationException {
        // The revision count is passed as text, and the file spec is sent with no version.
        P4FilelogCmd cmd = new P4FilelogCmd(String.valueOf(numRevisionsWanted), Collections.singletonList(Pair.of(fileSpec, (String) null)));
        return executeStreamCmd(cmd);
    }

    @Override
    public P4Fstat fstat(String fileSpec) throws ScmCommunicationException {
        P4FstatCmd cmd = new P4FstatCmd(Collections.singletonList(Pair.of(fileSpec, (String) null)));
        // Only the first parsed record is returned; when the spec matches several files the rest
        // are dropped.
        return SmartBearUtils.getFirstObject(executeStreamCmd(cmd));
    }

    @Override
    public P4Fstat fstat(String client, String fileSpec) throws ScmCommunicationException {
        P4FstatCmd cmd = new P4FstatCmd(Collections.singletonList(Pair.of(fileSpec, (String) null)));
        // Same query, with P4CLIENT switched to the given workspace for this call only.
        return SmartBearUtils.getFirstObject(executeStreamCmd(client, cmd));
    }

    @Override
    public P4Fstat fstatInteg(String client, String fileSpec, String rev) throws ScmCommunicationException {
        // The revision is appended to the file spec after an @= prefix, and the query runs under
        // the given workspace.
        P4FstatIntegCmd cmd = new P4FstatIntegCmd(Collections.singletonList(Pair.of(fileSpec, "@=" + rev)));
        return SmartBearUtils.getFirstObject(executeStreamCmd(client, cmd));
    }

    @Override
    public P4Fstat fstatShelved(String id, String fileSpec) throws ScmCommunicationException {
        if (!supportsShelvesets())
            return null;

        P4FstatShelvedCmd cmd = new P4FstatShelvedCmd(id, Collections.singletonList(Pair.of(fileSpec, (String) null)));
        return SmartBearUtils.getFirstObject(executeStreamCmd(cmd));
    }

    @Override
    public List<P4Fstat> fstatShelvedMulti(String id, Collection<Pair<String, String>> specs) throws ScmCommunicationException {
        // Returns an empty list here, unlike the null returned by the single-file variant, when
        // shelves are unsupported.
        if (!supportsShelvesets())
            return Collections.emptyList();

        P4FstatShelvedCmd cmd = new P4FstatShelvedCmd(id, specs);
        return executeStreamCmd(cmd);
    }

    @Override
    public List<P4Fstat> fstatMulti(Collection<Pair<String, String>> specs) throws ScmCommunicationException {
        P4FstatCmd cmd = new P4FstatCmd(specs);
        return executeStreamCmd(cmd);
    }

    @Override
    public List<P4Fstat> fstatMulti(String client, Collection<Pair<String, String>> specs) throws ScmCommunicationException {
        P4FstatCmd cmd = new P4FstatCmd(specs);
        return executeStreamCmd(client, cmd);
    }

    @Override
    public List<P4ResolvedFile> resolved(String clientFile) throws ScmCommunicationException {
        P4ResolvedCmd cmd = new P4ResolvedCmd(clientFile);
        return executeStreamCmd(cmd);
    }

    @Override
    public List<P4ResolvedFile> resolved(String client, String clientFile) throws ScmCommunicationException {
        P4ResolvedCmd cmd = new P4ResolvedCmd(clientFile);
        return executeStreamCmd(client, cmd);
    }

    @Override
    public List<String> listUnchanged() throws ScmCommunicationException {
        P4DiffDashSRCmd cmd = new P4DiffDashSRCmd();
        return executeTextCmd(cmd);
    }

    @Override
    public List<String> files(String fileSpec) throws ScmCommunicationException {
        P4FilesCmd cmd = new P4FilesCmd(fileSpec);
        return executeStreamCmd(cmd);
    }

    @Override
    public Map<String, String> listCounters() throws ScmCommunicationException {
        P4CountersCmd cmd = new P4CountersCmd();
        return executeStreamCmd(cmd);
    }

    @Override
    public String getCounter(String name) throws ScmCommunicationException {
        P4CounterCmd cmd = new P4CounterCmd(name);
        return executeStreamCmd(cmd);
    }

    @Override
    public List<P4Diff2> diff2(String... args) throws ScmCommunicationException {
        P4Diff2Cmd cmd = new P4Diff2Cmd(args);
        return executeStreamCmd(cmd);
    }

    @Override
    public P4Job job(String jobName) throws ScmCommunicationException {
        P4JobDumpCmd cmd = new P4JobDumpCmd(jobName);
        return executeStreamCmd(cmd);
    }

    @Override
    public Set<Integer> fixes(String jobName) throws ScmCommunicationException {
        P4FixesCmd cmd = new P4FixesCmd(jobName);
        return executeStreamCmd(cmd);
    }

    @Override
    public String submit(String changeId) throws ScmCommunicationException {
        P4SubmitCmd cmd = new P4SubmitCmd(changeId);
        return executeStreamCmd(cmd);
    }

    @Override
    public void setChangeDescription(String changeId, String description, IProgressMonitor monitor) throws ScmCommunicationException {
        // Reads the current change first so its client, files, jobs and status are sent back
        // unchanged with only the description replaced.
        P4ChangeDescription desc = describe(changeId);
        P4ChangeDashICmd cmd = new P4ChangeDashICmd(changeId, desc.info.client, description, desc.files, desc.jobs, desc.info.status);
        executeTextCmd(cmd);
    }

    @Override
    public List<P4User> getUsers() throws ScmCommunicationException {
        return executeTextCmd(new P4UsersCmd());
    }
}
