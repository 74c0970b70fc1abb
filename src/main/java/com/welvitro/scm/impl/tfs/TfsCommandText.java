package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base for commands whose standard output is kept as text lines. processStdout stores the lines,
 * passing them through filterScriptOutput when a script file is in use, and getOutput returns them
 * after execution.
 */
public abstract class TfsCommandText extends TfsCommandBase implements ICommandLineText
{
    protected String[] stdout;

    public TfsCommandText( TfsClientConfiguration clientConfig, String command )
    {
        super( clientConfig, command );
    }

    @Override
    public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException,
            ScmCommunicationException
    {
        if( getScriptFile() == null )
        {
            this.stdout = stdout;
        }
        else
        {
            this.stdout = filterScriptOutput( stdout );
        }
    }

    /**
     * Returns null until processStdout has run.
     */
    public String[] getOutput()
    {
        return stdout;
    }
}
