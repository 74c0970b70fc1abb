/*
 * Finds which TFS server or collection a local path belongs to by running 'workfold' with that
 * path as the working directory. The 'Collection' or 'Server' value is then read from the
 * key-value output into a TfsConnection.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;

public class TfsCommandWorkfold extends TfsCommandText
{
    private TfsCommandWorkfold( TfsClientConfiguration clientConfig, String item )
    {
        super( clientConfig, "workfold" );
        if( item != null )
        {
            File workingDir = new File( item );
            // A file is replaced by its parent folder. A path that is neither an existing file nor
            // an existing directory leaves the working directory unset.
            if( workingDir.isFile() )
                workingDir = workingDir.getParentFile();
            if( workingDir != null && workingDir.isDirectory() )
                super.setWorkingDirectory( workingDir );
        }
    }

    static TfsConnection getServerFromWorkfoldItem( String[] output )
    {
        HashMap<String, String> map = TfsUtil.parseGenericPairData( output );
        String value = map.get( "Collection" );
        // 'Collection' wins when both keys appear; with neither key the result is null.
        if( value != null )
            return new TfsConnection( true, value );
        value = map.get( "Server" );
        if( value != null )
            return new TfsConnection( false, value );
        return null;
    }

    public static TfsConnection getServerFromWorkfoldItem( TfsClientConfiguration clientConfig, String item, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        TfsCommandWorkfold cmd = null;
        try
        {
            cmd = new TfsCommandWorkfold( clientConfig, item );
            cmd.execute( monitor );
            return getServerFromWorkfoldItem( cmd.getOutput() );
        }
        catch( ScmCommunicationException e )
        {
            if( cmd != null )
            {
                // An unknown-server error returns null, the same as output without a server, while
                // every other failure propagates.
                if( cmd.isServerUnknownError() )
                    return null;
            }
            throw e;
        }
    }
}
