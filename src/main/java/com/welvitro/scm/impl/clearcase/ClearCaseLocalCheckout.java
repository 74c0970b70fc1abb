package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.AbstractScmLocalCheckout;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file in a ClearCase view, known by the version the view shows. A checked-out file is modified
 * and based on the predecessor of its checkout; any other file is based on its own version.
 */
public class ClearCaseLocalCheckout extends AbstractScmLocalCheckout
{
	private final ClearCaseScmVersion version;

	public ClearCaseLocalCheckout( ClearCaseScmVersion version )
	{
		super( version.getClientConfiguration(), version.getLocalPath() );
		this.version = version;
	}

	@Override
	public ClearCaseClientConfiguration getClientConfiguration()
	{
		return ( ClearCaseClientConfiguration ) super.getClientConfiguration();
	}

	@Override
	protected String loadDepotPath( IProgressMonitor monitor )
	{
		return version.getDepotPath();
	}

	@Override
	protected String loadLocalVersionName( IProgressMonitor monitor )
	{
		return version.getVersion();
	}

	@Override
	protected IScmCommitInfo.State loadState( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return version.getCommitInfo( monitor ).getState();
	}

	@Override
	protected boolean loadModified( IProgressMonitor monitor )
	{
		return version.isCheckedOut();
	}

	@Override
	protected IScmVersion loadBaseVersion( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		if ( !version.isCheckedOut() )
			return version;

		String predecessor = version.getCommitInfo( monitor ).getPredecessorVersion();
		return StringUtils.isEmpty( predecessor ) ? null : version.getScmVersion( predecessor );
	}
}
