package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Executes the external UNIX/Linux 'readlink' CLI to read the target location of a symlink.
 */
public final class CommandReadLink implements ICommandLineText {
    private final File symlink;
    private String target;

    public CommandReadLink(File symlink) {
        this.symlink = symlink;
    }

    public String getExe() {
        return "readlink";
    }

    public String getStdin() {
        return null;
    }

    public Charset getIOCharset() {
        return null;
    }

    public File getWorkingDirectory() throws ScmCommunicationException {
        // readlink runs in the symlink's parent directory, so the argument is the bare name.
        return symlink.getParentFile();
    }

    @Override
    public List<String> getArgs() {
        // A single argument with no options, so readlink prints the stored link text without
        // resolving it.
        return Collections.singletonList(symlink.getName());
    }

    public Map<String, String> getAdditionalEnvironmentVariables() {
        return null;
    }

    public void processStderr(String[] stderr) throws IOException, ScmCommunicationException {
        // Null and empty stderr both count as success.
        if (stderr == null || stderr.length == 0) {
            return;
        }

        throw new ScmCommunicationException("Unexpected output on STDERR: " + Strings.getDebugString(stderr));
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
        // The first stdout line is the target. readlink prints nothing for a non-symlink, which
        // leaves target null; readSymlink turns that into an error.
        target = (String) SmartBearUtils.getFirstObject(stdout);
    }

    /**
     * @return The target location of the symlink.
     */
    public String getTarget() {
        return target;
    }

    /**
     * @param localPath path to the symlink to query.
     * @param monitor   progress monitor
     * @return The target location, or a placeholder text if the readlink executable is missing.
     * @throws ScmCommunicationException if the target was null (i.e. the file was not a symlink)
     */
    public static String readSymlink(File localPath, IProgressMonitor monitor) throws ScmCommunicationException,
                                                                                      CommandLineExeMissingException {
        // One unit of work, handed in full to the sub-monitor for the readlink run.
        monitor.beginTask("Reading Symlink Target", 1);
        String target;
        CommandReadLink readLink = new CommandReadLink(localPath);
        try {
            CommandLine.executeCommandLine(readLink, new SubProgressMonitor(monitor, 1));
            target = readLink.getTarget();
        } catch (CommandLineExeMissingException e) {
            // A missing readlink executable is not fatal; callers get this placeholder text as the
            // target instead.
            target = "(symlink - unable to determine target)";
        }

        // Null only when readlink ran but printed nothing, so the placeholder never reaches this
        // check.
        if (target == null) {
            throw new ScmCommunicationException(localPath.getPath()
                    + " was not a symlink as expected, this is an issue with your working copy");
        }

        monitor.done();
        return target;
    }

    /**
     * @param localPath path to the symlink to query.
     * @param monitor   progress monitor
     * @return The target location as UTF-8 bytes (or in the platform encoding if UTF-8 is unsupported).
     * @throws ScmCommunicationException       if the symlink cannot be read.
     */
    public static byte[] readSymlinkAsBytes(File localPath, IProgressMonitor monitor) throws ScmCommunicationException {
        // Placeholder text from a missing readlink is encoded the same way as a real target.
        String target = readSymlink(localPath, monitor);
        try {
            return target.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return target.getBytes();
        }
    }
}
