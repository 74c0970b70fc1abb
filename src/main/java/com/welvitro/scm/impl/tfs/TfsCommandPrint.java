package com.welvitro.scm.impl.tfs;

import org.apache.commons.lang.StringUtils;

public class TfsCommandPrint extends TfsCommandBinary
{
    TfsCommandPrint( TfsClientConfiguration clientConfig, String versionSpec, String version )
    {
        super( clientConfig, "print" );

        connectionOption( clientConfig.getConnection() );

        if( StringUtils.isNotEmpty( version ) )
        {
            TfsChangesetName changesetName = new TfsChangesetName( version );

            // A revision is passed as a version option. Any other name is appended to the spec as
            // "spec;version", the only item.
            if( changesetName.isRevision() )
            {
                versionOption( changesetName.getDecoratedChangeset() );
            }
            else
            {
                versionSpec = versionSpec + ";" + version;
            }
        }
        addItem( versionSpec );
    }
}
