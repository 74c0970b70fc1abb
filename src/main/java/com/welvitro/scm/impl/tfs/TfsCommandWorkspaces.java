/*
 * Finds the single TFS server the client is set up for. getDefaultServer runs the 'workspaces'
 * command, filtered by owner when one is given. parseWorkspaces turns the colon-delimited output
 * lines into connections and insists that exactly one is found. The configuration exceptions it
 * throws ask the user to set the tfs-server global option.
 */
package com.welvitro.scm.impl.tfs;

import com.google.common.base.Function;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class TfsCommandWorkspaces extends TfsCommandText
{
    TfsCommandWorkspaces( TfsClientConfiguration clientConfig )
    {
        super( clientConfig, "workspaces" );
    }

    public static TfsConnection getDefaultServer( TfsClientConfiguration clientConfig, String owner, IProgressMonitor monitor )
           throws ScmCommunicationException, ScmConfigurationException
    {
        monitor.beginTask( "Querying default server", 2 );
        TfsCommandWorkspaces cmd = new TfsCommandWorkspaces( clientConfig );
        if( StringUtils.isNotEmpty( owner ) )
            cmd.ownerOption( owner );
        cmd.execute( new SubProgressMonitor( monitor, 1 ) );
        return parseWorkspaces( cmd.getOutput() );
    }

    /**
     * @see TfsCommandWorkspaces#getDefaultServer
     * @throws ScmConfigurationException
     *             if no server or more than one server is found in the output.
     */
    public static TfsConnection parseWorkspaces( String[] output ) throws ScmConfigurationException
    {
        List<TfsConnection> connections = new ArrayList<TfsConnection>();
        for( String line : output )
        {
            // Lines that do not parse as a pair are skipped, and so are pairs whose key fromPair
            // does not recognise. 'Server' values go through the friendly-name conversion in
            // fromPair.
            Pair<String, String> pair = TfsUtil.parseTfsColonDelimitedPair( line );
            if( pair == null )
                continue;
            TfsConnection connection = TfsConnection.fromPair( pair.getKey(), pair.getValue() );
            if( connection != null )
                connections.add( connection );
        }
        // Identical connections on separate lines are kept as separate entries, so they count as
        // several servers here.
        if( connections == null || connections.isEmpty() )
        {
            throw new ScmConfigurationException( "Unable to detect a Team Foundation server.  Set the tfs-server global option and try again." );
        }
        else if( connections.size() > 1 )
        {
            // The message lists every server spec, joined in human-readable form.
            throw new ScmConfigurationException( "Found multiple servers: "
                    + Strings.joinHumanReadable( connections, new Function<TfsConnection, String>()
                    {
                        @Override
                        public String apply( TfsConnection connection )
                        {
                            return connection.getServerSpec();
                        }
                    }, false, "" )
                    + ".  Set the tfs-server global option to the appropriate server and try again." );
        }
        return connections.get( 0 );
    }
}
