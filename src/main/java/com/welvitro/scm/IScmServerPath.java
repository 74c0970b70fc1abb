package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * a repository on the SCM server
 *
 */
public interface IScmServerPath
{
    /**
     *
     * @return the client configuration associated with this repository
     */
    IScmClientConfiguration getClientConfiguration();

    /**
     * @return The absolute depot path to this file
     */
    String getDepotPath();

    /**
     * Get the file history.
     *
     * @param monitor the progress monitor
     * @return      the history
     * @throws      ScmCommunicationException if communication to the server fails
     */
    List<? extends IScmFileRevision> getHistory( String ver, int maxVer, IProgressMonitor monitor ) throws ScmCommunicationException;

}
