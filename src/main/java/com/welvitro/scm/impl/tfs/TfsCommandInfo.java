/*
 * Builds a text 'info' command for one item spec against the configured connection; callers such
 * as TfsCommandProperties execute it.
 */
package com.welvitro.scm.impl.tfs;

public class TfsCommandInfo extends TfsCommandText
{
    public TfsCommandInfo( TfsClientConfiguration clientConfig , String versionSpec )
    {
        super( clientConfig, "info" );
        
        addItem( versionSpec );
        connectionOption( clientConfig.getConnection() );
    }
}
