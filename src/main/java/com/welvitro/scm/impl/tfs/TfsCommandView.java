/*
 * Fetches file content as bytes. On Windows, getContent first runs the 'view' command and falls
 * back to 'print' only when the tool reports 'view' as unknown. On other systems it goes straight
 * to 'print'.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TfsCommandView extends TfsCommandBinary
{
    TfsCommandView( TfsClientConfiguration clientConfig, String versionSpec, String version )
    {
        super( clientConfig, "view" );

        addItem( versionSpec );
        connectionOption( clientConfig.getConnection() );

        if( StringUtils.isNotEmpty( version ) )
        {
            TfsChangesetName changesetName = new TfsChangesetName( version );
            // A revision name becomes a version option, and any other name is used as a shelveset
            // name.
            if( changesetName.isRevision() )
            {
                versionOption( changesetName.getDecoratedChangeset() );
            }
            else
            {
                shelvesetOption( changesetName.getName() );
            }
        }
        consoleOption();
    }

    public static byte[] getContent( TfsClientConfiguration clientConfig, String versionSpec, String version,
            IProgressMonitor monitor ) throws ScmCommunicationException
    {
        // this block is an attempt to try "view" first, but falling back to "print"
        if(SystemUtils.IS_OS_WINDOWS) {
            try
            {
                TfsCommandView cmd = new TfsCommandView( clientConfig, versionSpec, version );
                cmd.execute( monitor );
                
                return cmd.getOutput();
            }
            catch( ScmCommunicationException e ) {
                // Any other communication failure from 'view' is rethrown, so 'print' is not
                // tried.
                if(!StringUtils.contains(e.getMessage(), "The command 'view' is unknown")) {
                    throw e;
                }
            }
        }
        
        // Reached on non-Windows systems, or after 'view' was reported as unknown.
        TfsCommandPrint cmdPrint = new TfsCommandPrint( clientConfig, versionSpec, version );
        cmdPrint.execute( monitor );
        return cmdPrint.getOutput();
    }
}
