package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A changelist that can itself be committed to the version control system.
 */
public interface IScmChangeWithCommitSupport extends IScmChangelist
{
	/**
	 * Commits the changelist to the version control system
	 * 
	 * @param description the commit description
	 * @param monitor progress monitor
	 */
	void commit( String description, IProgressMonitor monitor ) throws ScmCommunicationException;
}
