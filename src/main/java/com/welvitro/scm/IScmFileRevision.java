package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An SCM File revision
 */
public interface IScmFileRevision
{

    /**
     *
     * @return the server path for this revision
     */
    IScmServerPath getServerPath();

    /**
     *
     * @return the local path
     */
    File getLocalPath();

    /**
     * Get the version number string
     */
    String getVersion();

    /**
     * Get the fully-qualified version number string
     */
    String getFullyQualifiedVersion();

    /**
     * @return true if this revision is local (not yet committed)
     */
    boolean isLocalVersion();

    /**
     * Get more revision info.
     *
     * @param monitor the progress monitor
     * @return      the commit info
     * @throws      ScmCommunicationException if communication to the server fails
     */
    IScmCommitInfo getCommitInfo( IProgressMonitor monitor ) throws ScmCommunicationException;

    /**
     * Get the content of this revision
     *
     * @param limit a limit on the content to return
     * @param monitor the progress monitor
     * @return      the content
     * @throws      ScmCommunicationException if communication to the server fails
     */
    byte[] getContent( int limit, IProgressMonitor monitor ) throws ScmCommunicationException;
}
