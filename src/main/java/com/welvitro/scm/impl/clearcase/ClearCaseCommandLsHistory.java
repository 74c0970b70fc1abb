package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * do an lshistory
 */
public class ClearCaseCommandLsHistory extends ClearCaseCommandLineBase implements IScmCommandLineText
{
    private String[] history;
    private final File localPath;
    
    private final List<String> args = new ArrayList<String>();
    
    /**
     * -last is added only when numVersions is between 1 and 100. Zero, negative numbers, values
     * above 100 and Integer.MAX_VALUE all list the full history.
     */
    private ClearCaseCommandLsHistory( ClearCaseClientConfiguration clientConfig, File localPath, String branchName, int numVersions )
    {
        super( clientConfig );

        this.localPath = localPath;
        
        args.add( "lshistory" );
        
        // -last n 	print last n events
        if (numVersions > 0 && numVersions <= MAX_VERSIONS_LIMIT) {
            args.add( "-last" );
            args.add( Integer.toString( numVersions ) );
        }
        // -branch b 	print history for this branch
        if (!StringUtils.isBlank( branchName )) {
            args.add( "-branch" );
            args.add( branchName );
        }

        // -fmt fmt-string
        args.add( "-fmt" );
        // getVersionsFromLine requires exactly one tab per output line.
        args.add( "%Vn\\t%PVn\\n" ); //<version1>TAB<pred_version1>NEWLINE
        
        // Only the file name is passed, so this relies on getWorkingDirectory running in the
        // file's parent.
        args.add( localPath.getName() );

    }

    public List<String> getArgs()
    {
        return args;
    }

    /// Run in the parent directory of the file
    @Override
    public File getWorkingDirectory()
    {
        return localPath.getParentFile();
    }

    public void processStdout( String[] stdout, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        this.history = stdout;
    }

    @Override
    public void processStderr( String[] stderr ) throws IOException, ScmCommunicationException
    {
        if( stderr.length == 0 )
        {
            return;
        }

        String errMsg = stderr[ 0 ].toLowerCase();
        // Only the first stderr line is checked.
        if( errMsg.indexOf( "not a vob object" ) >= 0 )
        {
            throw new ScmCommunicationException( "File is not a VOB object. Check for hijacked file: " +
                    localPath.getAbsolutePath() );
        }

        super.processStderr( stderr );
    }

    public String[] getHistory()
    {
        return history;
    }

    /**
     * Multiplier applied to the requested number of versions for the first,
     * limited lshistory call.
     */
    private static final int VERSIONS_LIMIT_MULTIPLIER = 5;

    /**
     * The largest value passed to lshistory -last; above it the full history is listed.
     */

    private static final int MAX_VERSIONS_LIMIT = 100;

    /**
     * Get a series of versions along the content history
     * @param clientConfig the client configuration
     * @param localPath the local file
     * @param startVer the version to start with
     * @param numVersions the number of versions to return, if available
     * @param monitor the progress monitor
     * @return the versions in the content branch
     * @throws ScmCommunicationException if communication to the server fails
     */
    public static List<ClearCaseVersion> getContentHistory( ClearCaseClientConfiguration clientConfig, File localPath, String startVer, int numVersions, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        // assume null or empty is a bad, unknown version rather than the current
        Validate.notEmpty( startVer, "No start version given for history" );
        ClearCaseVersion v = new ClearCaseVersion( startVer );

        // If we're on main/0 there is no content
        if( v.isMainZero() )
        {
            return Collections.emptyList();
        }

        // at least one version
        if( numVersions < 1 )
        {
            numVersions = 1;
        }

        // if we have exactly one version, don't bother to access
        if( (numVersions == 1) && (v.getOrdinal() != 0) )
        {
            return Collections.singletonList( v );
        }

         monitor.beginTask( "Get ClearCase version history", 100 );

         // make an optimized version and try to match the start version
        ClearCaseCommandLsHistory cmd = new ClearCaseCommandLsHistory( clientConfig, localPath, null,
                numVersions *VERSIONS_LIMIT_MULTIPLIER );
        CommandLine.executeCommandLine( cmd, new SubProgressMonitor( monitor, 50 ) );

        String[] history = cmd.getHistory();
        if( history.length == 0 )
        {
            throw new ScmCommunicationException( "No version history for " + localPath.getAbsolutePath() );
        }

        // try and read versions from the output
        List<ClearCaseVersion> versions = new ArrayList<ClearCaseVersion>();
        // This returns false when the start version is not in the limited output, or when the
        // chain runs past its last line.
        if( getVersionsFromOutput( versions, history, startVer, numVersions ) )
        {
            monitor.worked( 50 );
        }
        else
        {
            // start version not found or not enough versions in the limited output:
            // retry with the full history
            cmd = new ClearCaseCommandLsHistory( clientConfig, localPath, null, Integer.MAX_VALUE );
            CommandLine.executeCommandLine( cmd, new SubProgressMonitor( monitor, 50 ) );
            // The result is ignored here, so the list may hold fewer versions than requested, or
            // none.
            getVersionsFromOutput( versions, cmd.getHistory(), startVer, numVersions );
        }

        if( ScmUtils.getLog().isDebugEnabled() )
        {
            ScmUtils.getLog().debug( "Content versions for " + localPath.getPath() + " starting with " +
                    StringUtils.defaultIfEmpty( startVer, "[null]") + ":" );
            StringBuilder sb = new StringBuilder();
            for (ClearCaseVersion version : versions) {
                if (sb.length() > 0) {
                    sb.append( ", " );
                }
                sb.append( version.getVersionString() );
            }
            ScmUtils.getLog().debug( sb.toString() );
        }

        monitor.done();

        return versions;
    }

    /**
     * get the latest version on a branch
     *
     * @param clientConfig the client configuration
     * @param localPath
     * the local file
     * @param branchName
     * the branch
     * @param monitor the progress monitor
     * @return the head version in the branch
     * @throws ScmCommunicationException if communication to the server fails
     */
    public static ClearCaseVersion getBranchVersion( ClearCaseClientConfiguration clientConfig, File localPath, String branchName, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        // make an lshistory call for the branch to get its head version
        ClearCaseCommandLsHistory cmd = new ClearCaseCommandLsHistory( clientConfig, localPath, branchName, Integer.MAX_VALUE );
        CommandLine.executeCommandLine( cmd, monitor );

        // take the first version of the output
        List<ClearCaseVersion> versions = new ArrayList<ClearCaseVersion>( 1 );
        // A null start matches the first line, which is the head of the branch. Empty output
        // throws IllegalStateException.
        getVersionsFromOutput( versions, cmd.getHistory(), null, 1);

        return SmartBearUtils.getFirstObject( versions);
    }

    /**
     * populate from the cmd history output lines from structured history format, newest versions first.
     * Lines are in the format:
     * <version1><tab><pred_version1>
     *
     * @param versions      the versions (populated by method)
     * @param output the command line output
     * @param startVersion the start version, or null to start at the first line
     * @param numVersions limit the number we will provide
     * @return if a complete list from the start point was supplied
     */
    static boolean getVersionsFromOutput( List<ClearCaseVersion> versions, String[] output, String startVersion, int numVersions ) throws ScmCommunicationException
    {
        // Lines come newest first, so each predecessor is searched for only below the current
        // line. A match above it is never found.
        String nextVersion = null;

        versions.clear();

        // find the version where we want to start collecting contents
        int i = 0;
        for( ; i< output.length; i++)
        {
            String[] parts = getVersionsFromLine( output[ i ] );

            if ( (startVersion == null) || (startVersion.equals( parts[0] )) )
            {
                nextVersion = parts[ 0 ];
                break;
            }
        }

        // could not provide versions if no start version. expect to have an initial starting point,
        // else there is something in the revision history we don't understand
        if( nextVersion == null )
        {
            if( startVersion == null )
            {
                // With a null start, no lines at all means the output is not understood. A named
                // start that is missing returns false, so the caller can retry.
                throw new IllegalStateException( "No version found in lshistory" );
            }

            return false;
        }

        // follow the predecessor chain from the start version until main/0
        for( ; i< output.length; i++)
        {
            String[] parts = getVersionsFromLine( output[ i ] );

            ClearCaseVersion ver = new ClearCaseVersion( parts[ 0 ] );

            // Any main/0 line met during the scan ends the walk as success.
            if ( ver.isMainZero() )
            {
                return true;
            }
            // looking for this specific version in the history
            else if( nextVersion.equals( parts[ 0 ] ) )
            {
                // a version without content is not supported here
                if( !ver.hasContent() )
                {
                    throw new IllegalStateException( "No content for version :" + ver );
                }

                // Don't add 0-ordinal versions, ie main/0 or b1x/main/0
                if( ver.getOrdinal() > 0 )
                {
                    versions.add( ver );
                    // have enough so return
                    if( versions.size() >= numVersions )
                    {
                        return true;
                    }
                }

                // now follow this version's predecessor
                nextVersion = parts[ 1 ];
                // missing so fail
                if( StringUtils.isBlank( nextVersion ) )
                {
                    return false;
                }

                ver = new ClearCaseVersion( nextVersion );

                // reaching main/0 is actually success
                if( ver.isMainZero() )
                {
                    return true;
                }
            }
        }

        // The lines ran out before the chain reached main/0 or the requested count.
        return false;
    }

    /**
     * Split an lshistory output line into the version and its predecessor version
     * @param line the line
     * @return          the version and the predecessor version
     */
    static String[] getVersionsFromLine( String line )
    {
        // splitPreserveAllTokens keeps empty fields, so "v\t" gives two parts with an empty
        // predecessor instead of failing the length check.
        String[] parts = StringUtils.splitPreserveAllTokens( line, '\t' );
        if( parts.length != 2 )
        {
            throw new IllegalStateException( "Unexpected lshistory line: \"" + line + "\"" );
        }
        return parts;
    }

    /**
     * This returns the first version whose branch differs from currentBranch. It returns null for
     * an empty list, or when every version is on that branch. currentBranch must be non-null.
     */
    static ClearCaseVersion findBranchPredecessor( List<ClearCaseVersion> versions, String currentBranch )
    {
        for( ClearCaseVersion version : versions )
        {
            if( !currentBranch.equals( version.getBranch() ) )
            {
                return version;
            }
        }
        return null;
    }

}
