/*
 * Reads the properties of one item, through the 'properties' command on Windows and through 'info'
 * on other systems. In both cases only the first object parsed from the output is returned.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.SmartBearUtils;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TfsCommandProperties extends TfsCommandText
{
    private TfsCommandProperties( TfsClientConfiguration clientConfig, String versionSpec )
    {
        super( clientConfig, "properties" );
        addItem( versionSpec );
        connectionOption( clientConfig.getConnection() );
    }

    public static TfsProperties getProperties( TfsClientConfiguration clientConfig, String versionSpec, boolean isDelete,
            IProgressMonitor monitor ) throws ScmCommunicationException
    {
        final TfsCommandText cmd;
        
        if(SystemUtils.IS_OS_WINDOWS) {
            cmd = new TfsCommandProperties( clientConfig, versionSpec );
        }
        else {
            // On non-Windows systems a deleted item's changeset after ';C' is lowered by one, so
            // 'a.txt;C42' becomes 'a.txt;C41'. A spec without ';C' and a number after it makes the
            // split or parseInt throw.
            if( isDelete )
            {
                String[] splitPath = versionSpec.split(";C");
                int changeSet = Integer.parseInt(splitPath[1]);
                changeSet--;
                versionSpec = splitPath[0] + ";C" + String.valueOf(changeSet);
            }
            cmd = new TfsCommandInfo( clientConfig, versionSpec );
        }

        cmd.execute( monitor );

        return SmartBearUtils.getFirstObject( TfsProperties.parse( cmd.getOutput() ) );
    }
}
