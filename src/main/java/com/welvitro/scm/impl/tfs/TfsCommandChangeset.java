/*
 * Looks up one changeset by running the text 'changeset' command with the changeset as its item
 * and the configured connection. The captured output is parsed into changes, and the single result
 * is wrapped in a TfsChangeset.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TfsCommandChangeset extends TfsCommandText
{
    private TfsCommandChangeset( TfsClientConfiguration clientConfig, String changeset )
    {
        super( clientConfig, "changeset" );
        addItem( changeset );
        connectionOption( clientConfig.getConnection() );
    }

    public static TfsChangeset getChangeset( TfsClientConfiguration clientConfig, String changeset, IProgressMonitor monitor )throws ScmCommunicationException
    {
        TfsCommandChangeset cmd = new TfsCommandChangeset( clientConfig, changeset );
        cmd.execute( monitor );

        List<TfsChange> changes = TfsUtil.parseChanges( cmd.getOutput() );
        // Zero parsed changes and several parsed changes both count as a communication failure, so
        // callers get exactly one changeset or an exception.
        if( changes.size() != 1 )
            throw new ScmCommunicationException( "Unexpected: " + changes.size() + " changesets returned" );
        return new TfsChangeset( clientConfig, changes.get( 0 ) );
    }
}
