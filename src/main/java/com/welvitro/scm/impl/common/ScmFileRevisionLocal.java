/*
 * Presents the working-copy file of a local checkout as a file revision that is also its own
 * commit record. The version comes from the checkout's last synched version, and the content is
 * read directly from the local file on disk. The date is the current time and the comment is
 * fixed, because this content has never been committed. The author is the user name from the
 * checkout's client configuration.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.IScmServerPath;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ScmFileRevisionLocal implements IScmFileRevision, IScmCommitInfo
{
	private ScmLocalServerFile checkout;
	/**
	 * Supplied by the creator and returned unchanged by getState.
	 */
	private State state;

	public ScmFileRevisionLocal( ScmLocalServerFile checkout, State state )
	{
		this.checkout = checkout;
		this.state = state;
	}

	public IScmServerPath getServerPath()
	{
		return checkout.getServerPath();
	}

	public File getLocalPath()
	{
		return checkout.getLocalPath();
	}

	public String getVersion()
	{
		String baseVersion = "";

		// An empty string is returned when there is no checkout or when the synched version lookup
		// throws.
		if( this.checkout != null )
		{
			try
			{
				// The lookup runs without progress reporting because this getter has no monitor
				// parameter.
				baseVersion = this.checkout.getSynchedVersion( new NullProgressMonitor() );
			}
			catch( ScmCommunicationException e )
			{
				// fall back to an empty version
			}
		}

		return baseVersion;
	}

	public boolean isLocalVersion()
	{
		return true;
	}

	public String getFullyQualifiedVersion()
	{
		return getVersion();
	}

	public IScmCommitInfo getCommitInfo( IProgressMonitor progress )
	{
		return this;
	}

	public State getState()
	{
		return state;
	}

	public Date getDate()
	{
		// Builds a new Date on each call, so two calls can return different times.
		return new Date();
	}

	public String getComment()
	{
		return "locally-modified";
	}

	public Integer getAtomicTransactionId()
	{
		return 0;
	}

	public String getAuthor()
	{
		return checkout.getClientConfiguration().getUserName();
	}

	public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		monitor.beginTask( "Getting content of local file revision", 100 );

		monitor.subTask( "Checking if file exists" );
		File file = checkout.getLocalPath();
		// A missing path or a directory yields null rather than an exception.
		if( !file.exists() || !file.isFile() )
			return null;

		byte[] contents;
		try
		{
			// The size limit is passed straight to Streams.readFile, and any IOException is
			// rethrown as a ScmCommunicationException.
			contents = Streams.readFile( file, maxContentSize, new SubProgressMonitor( monitor, 100 ) );
		}
		catch( IOException e )
		{
			throw new ScmCommunicationException( e );
		}
		monitor.done();

		return contents;
	}

}
