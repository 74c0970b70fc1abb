/*
 * Everything except state, the local flag and commit info is forwarded unchanged to the wrapped
 * revision. State is always the constant 64, and commit info from the delegate is wrapped in a
 * ScmRevertedCommitInfo each time it is requested.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.IScmServerPath;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 
 * Wraps a file revision so that it is reported as a locally reverted local version, while
 * its contents and paths still come from the wrapped revision.
 *
 */
public class ScmRevertedFileRevision implements IScmFileRevision
{
	/**
	 * Package-visible, so code in the same package can swap the wrapped revision after
	 * construction.
	 */
	IScmFileRevision delegate;

	public ScmRevertedFileRevision( IScmFileRevision delegate )
	{
		this.delegate = delegate;
	}

	@Override
	public int getState()
	{
		return 64;
	}

	@Override
	public IScmCommitInfo getCommitInfo( IProgressMonitor progress ) throws ScmCommunicationException
	{
		IScmCommitInfo delegateCommitInfo = delegate.getCommitInfo( progress );
		// A delegate with no commit info yields null rather than a wrapper around null.
		return ( delegateCommitInfo == null ) ? null : new ScmRevertedCommitInfo( delegateCommitInfo );
	}

	@Override
	public boolean isLocalVersion()
	{
		return true;
	}

	@Override
	public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Content comes from the wrapped revision, including any network access and progress
		// reporting it does.
		return delegate.getContent( maxContentSize, monitor );
	}

	@Override
	public File getLocalPath()
	{
		return delegate.getLocalPath();
	}

	@Override
	public IScmServerPath getServerPath()
	{
		return delegate.getServerPath();
	}

	@Override
	public String getFullyQualifiedVersion()
	{
		return delegate.getFullyQualifiedVersion();
	}

	@Override
	public String getVersion()
	{
		return delegate.getVersion();
	}

}
