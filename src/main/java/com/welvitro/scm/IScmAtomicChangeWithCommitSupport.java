package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An atomic change that can be committed.
 *
 */
public interface IScmAtomicChangeWithCommitSupport extends IScmAtomicChange
{
    /**
     * commit this (local pending) change
     *
     * @param message the log message
     * @param monitor the progress monitor
     * @throws ScmCommunicationException if communication to the server fails or if commit fails
     */
    void commit( String message, IProgressMonitor monitor ) throws ScmCommunicationException;    
}
