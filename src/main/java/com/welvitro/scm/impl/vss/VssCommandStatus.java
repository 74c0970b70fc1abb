/*
 * Builds and runs the VSS "status" command: the private constructor leaves getStatus as the way to
 * create one, and it hands the new command to CommandLine.executeCommandLine with the caller's
 * monitor. getArgs adds "-u" and the standard options to the base arguments, and processStdout
 * leaves the output unused.
 */
package com.welvitro.scm.impl.vss;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * VSS command line status executor.
 */
public class VssCommandStatus extends VssCommandBase implements IScmCommandLineText {

    private VssCommandStatus( VssClientConfiguration clientConfig ) {
        super(clientConfig, "status");
    }

    @Override
    public List<String> getArgs() {
        // status -u followed by the standard options
        final List<String> args = super.getArgs();
        args.add("-u");
        // Passing null means no login override, unlike the diff command, which can pass on a
        // user's -y option.
        args.addAll(super.getStandardOptions(null));
        return args;
    }

    /**
     * The output lines are discarded, so getStatus returns no status data to its caller.
     */
    public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException,
            ScmCommunicationException {
    }

    public static void getStatus( VssClientConfiguration clientConfig, IProgressMonitor monitor )
            throws ScmCommunicationException {
        VssCommandStatus cmd = new VssCommandStatus(clientConfig);
        CommandLine.executeCommandLine(cmd, monitor);
    }

}
