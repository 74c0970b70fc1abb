package com.welvitro.scm.impl.tfs;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * TFS servers can be specified as a server (i.e. tcp://server) or as a collection url (i.e.
 * http://server/collection-name).
 * 
 */
public class TfsConnection
{
    private final boolean isCollectionUrl;
    private final String serverSpec;

    TfsConnection( boolean isCollection, String serverSpec )
    {
        this.isCollectionUrl = isCollection;
        this.serverSpec = serverSpec;
    }

    /**
     * true if this is a url to a collection.
     */
    public boolean isCollection()
    {
        return isCollectionUrl;
    }

    /**
     * Gets the server specified.
     * 
     * @return Either a tcp uri of a tfs server or a url to a tfs collection.
     * @see #isCollection
     */
    public String getServerSpec()
    {
        return serverSpec;
    }

    /**
     * Hash and equality use only serverSpec, so a server and a collection with the same spec
     * compare equal.
     */
    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append( serverSpec ).toHashCode();
    }

    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof TfsConnection ) )
            return false;
        return StringUtils.equals( serverSpec, ( (TfsConnection)o ).getServerSpec() );
    }

    /**
     * Server values go through TfsUtil.getFriendlyName and Collection values are kept as given.
     * Any other key returns null.
     */
    public static TfsConnection fromPair( String key, String value )
    {
        if( "Server".equals( key ) )
            return new TfsConnection( false, TfsUtil.getFriendlyName( value ) );
        if( "Collection".equals( key ) )
            return new TfsConnection( true, value );
        return null;
    }
}
