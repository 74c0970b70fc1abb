/*
 * Runs the "si projectco" command to write one member revision into a temporary file, then returns
 * that file's bytes. The constructor sets the options, and getContent creates the file, runs the
 * command, reads the result, and deletes the file whether or not these steps succeed.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksCommandProjectCo extends MksCommandSi {

    private MksCommandProjectCo( MksClientConfiguration clientConfig, MksMember member, String version, String exportPath ) {
        super( clientConfig, "projectco" );
        // Whether keywords are expanded in the exported content follows the client configuration
        // flag.
        addOption( clientConfig.isExpandKeywords() ? "expand" : "unexpand" );
        addOption( "revision", version );
        addOption( "lineTerminator", "native" );
        addOption( "noupdate" );
        addOption( "nolock" );
        addOption( "overwriteExisting" );
        // The target is the temporary file, which createTempFile has already created. That is why
        // overwriteExisting is set.
        addOption( "targetFile", exportPath );
        addMemberProjectOption( member );
        addSelection( member.getMember() );
    }

    // Checks the revision out into a temporary file and reads its content
    public static byte[] getContent( MksClientConfiguration clientConfig, MksMember member, String revision, int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException {
        monitor.beginTask( "Getting content of MKS revision", 100 );
        byte[] content = null;
        File tempFile = null;

        try {
            tempFile = File.createTempFile( "mksdata", null );
            // deleteOnExit is a fallback in case the delete in the finally block does not remove
            // the file.
            tempFile.deleteOnExit();
            MksCommandProjectCo cmd = new MksCommandProjectCo( clientConfig, member, revision, tempFile.getAbsolutePath() );
            cmd.execute( new SubProgressMonitor( monitor, 80 ) );
            // maxContentSize is passed straight to readFile. Progress is split 80 units for the
            // checkout and 20 for the read.
            content = Streams.readFile( tempFile, maxContentSize, new SubProgressMonitor( monitor, 20 ) );
        } catch( IOException e ) {
            // Covers failures from creating the temporary file and from reading it. The finally
            // block still removes the file.
            throw new ScmCommunicationException( e );
        } finally {
            if( tempFile != null ) {
                tempFile.delete();
            }
        }

        monitor.done();

        return content;
    }
}
