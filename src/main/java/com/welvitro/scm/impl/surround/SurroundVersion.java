/*
 * Represents one version of a file, keeping the local file path through which each query is issued
 * to the command-line client. Content and history are fetched anew on each call through command
 * helpers. Commit info is loaded once and cached, and package code can prefill it with
 * setCommitInfo or attach a changelist description.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.AbstractScmVersion;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class SurroundVersion extends AbstractScmVersion {

	private final File localPath;
	private IScmCommitInfo commitInfo;
	private String changelistDescription;

	public SurroundVersion( final SurroundClientConfiguration clientConfig, final String depotPath, final File localPath,
			final String version ) {
		super( clientConfig, depotPath, version );
		this.localPath = localPath;
		if( ScmUtils.getLog().isDebugEnabled() )
		{
			ScmUtils.getLog().debug( "Created version " + version + " for: " + localPath );
		}
	}

	@Override
	public SurroundClientConfiguration getClientConfiguration() {
		// The constructor hands a SurroundClientConfiguration to the superclass, so this cast
		// recovers that type.
		return (SurroundClientConfiguration)super.getClientConfiguration();
	}

	@Override
	protected IScmCommitInfo loadVersionInfo( IProgressMonitor monitor ) throws ScmCommunicationException {
		// Queries history only while no commit info is set, either here or through setCommitInfo.
		// If the query yields null, the cache stays empty and the next call queries again.
		if( commitInfo == null ) {
			monitor.beginTask( "Get commit info for version " + getVersion(), 2 );
			final IScmVersion ver = SurroundCommandHistory.getVersion( getClientConfiguration(), localPath, getVersion(),
					new SubProgressMonitor( monitor, 1 ) );
			// Guards that the lookup returned the requested version; otherwise Validate throws
			// IllegalArgumentException.
			Validate.isTrue( StringUtils.equals( getVersion(), ver.getVersion() ));
			setCommitInfo( ver.getCommitInfo(new SubProgressMonitor( monitor, 1 )));
			monitor.done();
		}
		return commitInfo;
	}

	@Override
	public byte[] getContent( final int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException {
		return SurroundCommandGet.getVersionContent( getClientConfiguration(), localPath, getVersion(), maxContentSize, monitor );
	}

	@Override
	public String getFullyQualifiedVersion() {
		// Returns the version unchanged; no path or prefix is added to qualify it.
		return super.getVersion();
	}

	@Override
	public List<IScmVersion> getHistory( final int numVersions, IProgressMonitor monitor ) throws ScmCommunicationException {
		return SurroundCommandHistory.getHistory( getClientConfiguration(), localPath, getVersion(), numVersions, monitor );
	}

	public File getLocalPath() {
		return localPath;
	}

	void setCommitInfo( IScmCommitInfo commitInfo ) {
		this.commitInfo = commitInfo;
	}

	void setChangelistDescription( String changelistDescription ) {
		this.changelistDescription = changelistDescription;
	}

	String getChangelistDescription() {
		return changelistDescription;
	}

}
