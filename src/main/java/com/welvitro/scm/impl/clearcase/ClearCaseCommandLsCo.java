package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * do an lsco
 */
public class ClearCaseCommandLsCo extends ClearCaseCommandLineBase implements IScmCommandLineText
{
    private ArrayList<File> checkouts;

    private final File localPath;
    private final boolean isDirectory;
    private final boolean allVobs;
    
    /**
     * The directory check is made once, here. It decides both the arguments and the working
     * directory, so a path that changes type later is still treated as it was.
     */
    ClearCaseCommandLsCo( ClearCaseClientConfiguration clientConfig, boolean allVobs, File localPath )
    {
        super( clientConfig );

        // Use an absolute path to make it easier to match return values
        this.localPath = localPath.getAbsoluteFile();
        this.isDirectory = localPath.isDirectory();
        this.allVobs = allVobs;
    }

    public List<String> getArgs()
    {
        List<String> args = new ArrayList<String>();

        args.add( "lsco" );

        // The all-VOBs form passes no path, since -avobs replaces the path scope. For a plain
        // file, allVobs is ignored and the path form is used.
        if( allVobs && this.isDirectory )
        {
            args.add( "-short" );
            args.add( "-cview" );
            args.add( "-me" );
            args.add( "-avobs" );
        }
        else
        {
            args.add( "-short" );
            args.add( "-cview" );
            args.add( "-me" );

            if( isDirectory )
            {
                args.add( "-recurse" );
            }

            args.add( ClearCaseUtils.escapeFileArgument( localPath.getPath() ) );
        }

        return args;
    }

    /// Run in the directory itself, or in the parent directory of a file
    @Override
    public File getWorkingDirectory()
    {
        // A file is listed from its parent directory. This matches lshistory, which also runs from
        // the parent.
        return isDirectory ? localPath : localPath.getParentFile();
    }

    public void processStdout( String[] stdout, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        // The list is reset before the empty check, so empty output gives an empty list. Before
        // processStdout runs, getCheckouts returns null.
        checkouts = new ArrayList<File>();

        // nothing to parse if no output
        if( ArrayUtils.isEmpty( stdout ) )
        {
            return;
        }

        monitor.beginTask( "Parsing history lines", stdout.length );

        final String windowsDrive = PathUtils.getWindowsDrive( localPath.getPath() );

        for( String line : stdout )
        {
            String path = line.trim();
            // Paths returned without a Windows drive get the drive of the local path
            if( StringUtils.isNotEmpty( windowsDrive ) && PathUtils.getWindowsDrive( path ) == null )
            {
                path = PathUtils.joinPaths( windowsDrive, path, '\\' );
            }

            final File file = new File( path );
            // Only existing regular files are kept. Directories and paths not found on disk are
            // dropped.
            if( file.isFile() )
            {
                ScmUtils.getLog().debug( "Found checkout file " + path );
                checkouts.add( file );
            }
            else
            {
                ScmUtils.getLog().debug( "Ignoring non-file checkout " + path );
            }

            monitor.worked( 1 );
        }

        monitor.done();
    }

    /**
     * This type is private, so getModifiedFiles is the only place that catches it to retry.
     */
    static private class ClearCaseNotInVobException extends ScmCommunicationException
    {
        public ClearCaseNotInVobException( String errMsg )
        {
            super( errMsg );
        }
    }

    // If the path is not an object in a VOB, signal it so that the query
    // can be re-run across all VOBs.
    @Override
    public void processStderr( String[] stderr ) throws IOException, ScmCommunicationException
    {
        if( stderr.length == 0 )
        {
            return;
        }

        // Only the first stderr line is checked, and case is ignored. All other errors go to the
        // base handling.
        String errMsg = stderr[ 0 ].toLowerCase();
        if( errMsg.indexOf( "not an object in a vob" ) >= 0 )
        {
            throw new ClearCaseNotInVobException( errMsg );
        }

        super.processStderr( stderr );
    }
    
    public List<File> getCheckouts()
    {
        return checkouts;
    }

    /**
     * Figures out which files under a particular directory are modified (checked out
     * for change).
     *
     * @param clientConfig the client config
     * @param directory the local directory
     * @param monitor the progress monitor
     * @return      the list of checkouts
     * @throws ScmCommunicationException if communication to the server fails
     */
    public static List<File> getModifiedFiles( ClearCaseClientConfiguration clientConfig, File directory, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        // The first run gets 50 units plus 50 more on success. The retry gets the second 50.
        monitor.beginTask( "Determining which files are modified under " + directory, 100 );
        ClearCaseCommandLsCo lsco;
        try
        {
            // First try to run the lsco command with the regular arguments.
            lsco = new ClearCaseCommandLsCo( clientConfig, false, directory );
            CommandLine.executeCommandLine( lsco, new SubProgressMonitor( monitor, 50 ) );

            monitor.worked( 50 );

            return lsco.getCheckouts();
        }
        catch( ClearCaseNotInVobException e )
        {
            // Not in a VOB: run the lsco command across all VOBs
            lsco = new ClearCaseCommandLsCo( clientConfig, true, directory );
            CommandLine.executeCommandLine( lsco, new SubProgressMonitor( monitor, 50 ) );

            return lsco.getCheckouts();
        }
        finally
        {
            monitor.done();
        }
    }
}
