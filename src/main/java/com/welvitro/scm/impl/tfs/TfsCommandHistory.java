/*
 * Fetches the change history of one item. getHistory builds the item spec from a TfsVersionSpec,
 * and the constructor turns it into a detailed 'history' command with the connection, an optional
 * version and a stop-after option. The captured text output is then parsed into a list of changes.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TfsCommandHistory extends TfsCommandText
{
    TfsCommandHistory( TfsClientConfiguration clientConfig, String item, String versionSpec, int stopAfter )
    {
        super( clientConfig, "history" );

        addItem( item );
        connectionOption( clientConfig.getConnection() );

        // A null or empty version spec leaves out the version option, but stopAfter is passed
        // whatever its value.
        if( StringUtils.isNotEmpty( versionSpec ) )
        {
            versionOption( versionSpec );
        }
        stopAfterOption( stopAfter );
        formatDetailedOption();
    }

    public static List<TfsChange> getHistory( TfsClientConfiguration clientConfig, TfsVersionSpec versionSpec, int stopAfter, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        StringBuilder itemspec = new StringBuilder();
        itemspec.append( versionSpec.getPath() );
        // When a deletion id is present it is added after a semicolon, so '$/p/a.cs' becomes
        // '$/p/a.cs;' followed by that id; an empty id leaves the bare path.
        if( StringUtils.isNotEmpty( versionSpec.getDeletionId() ) )
        {
            itemspec.append( ';' );
            itemspec.append( versionSpec.getDeletionId() );
        }

        TfsCommandHistory cmd = new TfsCommandHistory( clientConfig, itemspec.toString(),
                versionSpec.getChangeset(), stopAfter );
        cmd.execute( monitor );

        return TfsUtil.parseChanges( cmd.getOutput() );
    }
}
