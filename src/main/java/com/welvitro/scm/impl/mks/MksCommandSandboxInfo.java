/*
 * Checks that a directory is an MKS sandbox by running "si sandboxinfo" with that directory as the
 * working directory and walking every returned work item. Any APIException raised during the walk
 * becomes a ScmCommunicationException that names the directory.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.WorkItemIterator;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class MksCommandSandboxInfo extends MksCommandSi {

    private MksCommandSandboxInfo( MksClientConfiguration clientConfig, File directory ) {
        super( clientConfig, "sandboxinfo" );
        addOption("cwd", directory.getAbsolutePath());
    }

    public static void validate( MksClientConfiguration clientConfig, File directory, IProgressMonitor monitor ) throws ScmCommunicationException {
        MksCommandSandboxInfo cmd = new MksCommandSandboxInfo( clientConfig, directory );
        cmd.execute( monitor );
        try {
            WorkItemIterator iter = cmd.getResponse().getWorkItems();
            // The items are discarded. Only whether iterating them raises an APIException matters.
            while (iter.hasNext()) {
                iter.next();
            }
            // if we successfully iterate, this is a sandbox directory
        } catch( APIException e ) {
            throw new ScmCommunicationException( "Error validating " + directory, e );
        }
    }
}
