/*
 * Runs the detailed 'status' command and parses the captured text into TfsStatus entries. It can
 * run with no item, for one file or directory, or for a named shelveset. Each private constructor
 * starts from the base one, which adds the connection and detailed format, and then adds a
 * shelveset option or a path item. Standard error is checked after the parent's handling, so a
 * missing working folder mapping is raised as its own exception.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.util.commons.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TfsCommandStatus extends TfsCommandText
{
    private TfsCommandStatus( TfsClientConfiguration clientConfig )
    {
        super( clientConfig, "status" );
        connectionOption( clientConfig.getConnection() );
        formatDetailedOption();
    }

    private TfsCommandStatus( TfsClientConfiguration clientConfig, String shelveset )
    {
        this( clientConfig );
        shelvesetOption( shelveset );
    }

    private TfsCommandStatus( TfsClientConfiguration clientConfig, File file )
    {
        this( clientConfig );

        addItem( file.getAbsolutePath() );

        // A directory is queried recursively; a file, or a path that does not exist, gets no
        // recursive option.
        if( file.isDirectory() )
            recursiveOption();
        
    }

    public static List<TfsStatus> getPendingChanges( TfsClientConfiguration clientConfig, File path, IProgressMonitor monitor )
            throws ScmCommunicationException
    {
        // A null path means the command runs with no item and no recursive option.
        TfsCommandStatus cmd = path == null
                ? new TfsCommandStatus( clientConfig )
                : new TfsCommandStatus( clientConfig, path );

        cmd.execute( monitor );

        return TfsUtil.parseStatus( cmd.getOutput() );
    }

    public static List<TfsStatus> getShelvesetItems( TfsClientConfiguration clientConfig, String shelveset, IProgressMonitor monitor )
            throws ScmCommunicationException
    {
        TfsCommandStatus cmd = new TfsCommandStatus( clientConfig, shelveset );
        cmd.execute( monitor );

        return TfsUtil.parseStatus( cmd.getOutput() );
    }

    @Override
    public void processStderr( String[] stderr ) throws ScmCommunicationException, IOException
    {
        super.processStderr( stderr );
        if( ArrayUtils.isEmpty( stderr ) )
            return;
        
        // Only the first stderr line is tested; when it matches, all lines are joined with
        // newlines to form the exception message.
        if( stderr[ 0 ].startsWith( "There is no working folder mapping for " ) )
            throw new ScmUncontrolledFileException( StringUtils.join( stderr, '\n' ) );
    }
}
