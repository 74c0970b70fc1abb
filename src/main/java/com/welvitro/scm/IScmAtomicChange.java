package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A group of file revisions that are committed together.
 *
 */
public interface IScmAtomicChange extends Comparable
{
    /**
     * @return the client configuration associated with this repository
     */
    IScmClientConfiguration getClientConfiguration();
    
    /**
     * @return the "address" of this change
     */
    String getId();

    /**
     * @return commit info (log message, commit time, etc)
     */
    IScmCommitInfo getCommitInfo();

    /**
     * @return true if this change is not yet committed
     */
    boolean isPending();
    
    /**
     * get a list of versions of this change (NOTE: all versions will be in the same atomic change)
     *
     * @param monitor the progress monitor
     * @return      the array of versions
     * @throws      ScmCommunicationException if communication to the server fails
     */
    IScmFileRevision[] getVersions( IProgressMonitor monitor ) throws ScmCommunicationException;

    /**
     * get a list of local checkout paths corresponding to each version of this change (NOTE: all versions will be
     * in the same atomic change)
     *
     * @param monitor the progress monitor
     * @return      the array of local checkouts
     * @throws      ScmCommunicationException if communication to the server fails
     */
    IScmLocalCheckout[] getLocalCheckouts( IProgressMonitor monitor ) throws ScmCommunicationException;
}
