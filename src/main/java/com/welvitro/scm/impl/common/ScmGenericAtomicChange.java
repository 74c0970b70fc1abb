/*
 * Holds one atomic change as a plain mutable record whose client configuration, commit info, id,
 * pending flag, checkouts and revisions are all supplied through setters. Getters return exactly
 * what was stored, and null until it is set. Changes compare by the date of their commit info.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmAtomicChange;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.IScmLocalCheckout;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmGenericAtomicChange implements IScmAtomicChange
{
	private IScmClientConfiguration clientConfig;
	private IScmCommitInfo info;
	private String id;
	private boolean pending;
	private IScmLocalCheckout[] localCheckouts;
	private IScmFileRevision[] revisions;

	public int compareTo( Object obj )
	{
		// Both this change and obj must already have commit info with a date, and obj must be an
		// IScmAtomicChange, otherwise the comparison throws.
		return getCommitInfo().getDate().compareTo( ( ( IScmAtomicChange )obj ).getCommitInfo().getDate() );
	}

	public IScmClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	public void setClientConfiguration( IScmClientConfiguration clientConfig )
	{
		this.clientConfig = clientConfig;
	}

	public IScmCommitInfo getCommitInfo()
	{
		return info;
	}

	public void setCommitInfo( IScmCommitInfo info )
	{
		this.info = info;
	}

	public String getId()
	{
		return id;
	}

	public void setId( String changeId )
	{
		this.id = changeId;
	}

	public boolean isPending()
	{
		return pending;
	}

	public void setPending( boolean isPending )
	{
		this.pending = isPending;
	}

	public IScmLocalCheckout[] getLocalCheckouts( IProgressMonitor monitor )
	{
		// The monitor is unused; the stored array is returned as is, so changes a caller makes to
		// it are seen here.
		return localCheckouts;
	}

	public void setLocalCheckouts( IScmLocalCheckout[] localCheckouts )
	{
		this.localCheckouts = localCheckouts;
	}

	public IScmFileRevision[] getVersions( IProgressMonitor monitor )
	{
		// Returns the array given to setRevisions.
		return revisions;
	}

	public void setRevisions( IScmFileRevision[] revisions )
	{
		this.revisions = revisions;
	}

}
