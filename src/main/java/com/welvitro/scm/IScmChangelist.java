package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Extends raw Comparable, so compareTo receives an Object and implementations choose the ordering.
 * ScmChangeset.addAtomicChange accepts null from getLocalCheckouts and getVersions and treats it
 * as no entries. It always passes false to addLocalCheckout, so every returned checkout stays a
 * checkout even when unmodified.
 */
public interface IScmChangelist extends Comparable
{
	/**
	 * Gets the SCM client configuration that is used to access the changelist.
	 * 
	 * @return SCM client configuration instance
	 */
	IScmClientConfiguration getClientConfiguration();

	/**
	 * Gets the identifier of the changelist.
	 * 
	 * @return change list identifier
	 */
	String getId();

	/**
	 * Provides the <code>IScmCommitInfo</code> containing the commit
	 * information for the current changelist.
	 * 
	 * NOTE: It is OK to return a dummy commit info.
	 * 
	 * @return Commit information for the current changelist
	 */
	IScmCommitInfo getCommitInfo( );

	/**
	 * Indicates if the changelist is pending, and has not yet been committed
	 * to the version control system.
	 * 
	 * @return True if the changelist is pending, false if the changelist has
	 *         been committed.
	 */
	boolean isPending();

	/**
	 * Indicates whether the changelist is atomic, i.e. represents a grouping
	 * of files in a single unit of work, as opposed to per-revision changes
	 * (as in RCS).
	 *
	 * @return True if the changelist represents a grouping of files in a
	 *         single unit of work.
	 */
	boolean isAtomic();

	/**
	 * Checks whether we have access to the specified server path.
	 *
	 * @param serverPath The server path where to check for read access.
	 * @param monitor The current progress monitor.
	 * @throws ScmAccessControlException Thrown if the user account doesn't 
	 *         have read access to the specified server path.
	 */
	void checkAccessPermission(String serverPath, IProgressMonitor monitor)
			throws ScmCommunicationException, ScmAccessControlException;

	/**
	 * Gets a list of versions in the change list.
	 * @param monitor The progress monitor.
	 * @return A list of <code>IScmVersion</code> for the versions
	 *         in the changelist.
	 */
	List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Gets a list of local checkouts in the change list.
	 * @param monitor The progress monitor.
	 * @return A list of <code>IScmLocalCheckout</code> for the local checkouts
	 *         in the changelist.
	 */
	List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException;
}
