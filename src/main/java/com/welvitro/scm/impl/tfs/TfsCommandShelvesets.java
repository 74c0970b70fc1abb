/*
 * Lists shelvesets through the detailed 'shelvesets' command. getShelvesets asks for every
 * shelveset owned by the configured user, and getShelveset asks for one by id with no owner
 * filter. Both parse the captured text output into TfsShelveset objects.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TfsCommandShelvesets extends TfsCommandText
{
    private TfsCommandShelvesets( TfsClientConfiguration clientConfig, String owner, String id )
    {
        super( clientConfig, "shelvesets" );
        connectionOption( clientConfig.getConnection() );
        formatDetailedOption();
        // An empty owner drops the owner option, and an id that is null or only whitespace adds no
        // item.
        if( StringUtils.isNotEmpty( owner ) )
        {
            ownerOption( owner );
        }
        if( StringUtils.isNotBlank( id ) )
            addItem( id );
    }

    public static List<TfsShelveset> getShelvesets( TfsClientConfiguration clientConfig, IProgressMonitor monitor )
            throws ScmCommunicationException
    {
        TfsCommandShelvesets cmd = new TfsCommandShelvesets( clientConfig, clientConfig.getUserName(), null );
        cmd.execute( monitor );

        return TfsUtil.parseShelvesets( clientConfig, cmd.getOutput() );
    }

    public static TfsShelveset getShelveset( TfsClientConfiguration clientConfig, String id, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        TfsCommandShelvesets cmd = new TfsCommandShelvesets( clientConfig, null, id );
        cmd.execute( monitor );

        List<TfsShelveset> shelvesets = TfsUtil.parseShelvesets( clientConfig, cmd.getOutput() );
        // No match and several matches both fail, so the caller receives exactly one shelveset or
        // an exception.
        if( shelvesets.size() != 1 )
            throw new ScmCommunicationException( "Unexpected: " + Integer.toString( shelvesets.size() ) + " shelvesets returned" );
        return shelvesets.get( 0 );
    }
}
