/*
 * Exposes a local working-copy file as both a version and its own commit info, so getCommitInfo
 * returns the object itself. It is built like the local checkout: fromStatus handles pending
 * changes and fromPath handles a properties query. Each route settles the depot path, the version
 * text and the synched server spec. Content is read straight from disk, while history is delegated
 * to the server history of the synched spec. The commit fields are filled locally: the configured
 * user name as author, a fixed comment, the file's modification time as date and no transaction
 * id.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;

public class TfsLocalVersion implements IScmVersion, IScmCommitInfo
{
	private final TfsClientConfiguration clientConfig;
	/**
	 * Null when the object is built from properties; isCheckedOut and getState test it.
	 */
	private final TfsStatus status;
	private final File localPath;
	private final String depotPath;
	private final String version;
	private final TfsServerPath synchedVersion;

	@Override
	public IScmClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	@Override
	public IScmCommitInfo getCommitInfo( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return this;
	}

	@Override
	public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Missing paths and directories yield null rather than an exception. An IOException while
		// reading is rethrown as ScmCommunicationException.
		if( localPath.exists() && localPath.isFile() )
		{
			try
			{
				return Streams.readFile( localPath, maxContentSize, monitor );
			}
			catch( IOException e )
			{
				throw new ScmCommunicationException( e );
			}
		}

		return null;
	}

	@Override
	public String getDepotPath()
	{
		return depotPath;
	}

	@Override
	public String getFullyQualifiedVersion()
	{
		return version;
	}

	@Override
	public File getLocalPath()
	{
		return localPath;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public boolean isLocalVersion()
	{
		return true;
	}

	@Override
	public List<IScmVersion> getHistory( int numVersions, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Without a synched spec there is nothing on the server to trace, so an empty list is
		// returned instead of null.
		if( synchedVersion == null )
			return Collections.emptyList();
		else
			return TfsScmVersion.getHistory(
					clientConfig, synchedVersion, numVersions, monitor );
	}

	public boolean isCheckedOut()
	{
		return status != null;
	}

	@Override
	public String getAtomicTransactionId()
	{
		return null;
	}

	@Override
	public String getAuthor()
	{
		return clientConfig.getUserName();
	}

	@Override
	public String getComment()
	{
		return "locally-modified";
	}

	@Override
	public Date getDate()
	{
		// File.lastModified returns 0 when the file is missing or cannot be read, and the current
		// time is used in that case.
		long lastModified = localPath.lastModified();
		if( lastModified != 0 )
			return new Date( lastModified );
		else
			return new Date();
	}

	@Override
	public State getState()
	{
		return status != null ? status.getState() : State.CONTROLLED;
	}

	TfsLocalVersion( TfsClientConfiguration clientConfig, TfsStatus status, TfsServerPath synchedVersion )
	{
		this.clientConfig = clientConfig;
		this.status = status;

		// The null check runs before new File, which would throw NullPointerException on a null
		// path.
		Validate.isTrue( status.getLocalItem() != null, "No local item found for " + status.getServerPath() +
				". Check that an English version of Visual Studio is installed" );

		localPath = new File( status.getLocalItem() );
		depotPath = status.getServerPath().getPath();
		// Same precedence as the checkout: the status changeset, then the synched changeset, then
		// null.
		if( StringUtils.isNotEmpty( status.getServerPath().getChangeset() ) )
		{
			version = status.getServerPath().getChangeset();
		}
		else if( synchedVersion != null )
		{
			version = synchedVersion.getChangeset();
		}
		else
		{
			version = null;
		}
		this.synchedVersion = synchedVersion;
	}

	private TfsLocalVersion( TfsClientConfiguration clientConfig, TfsProperties properties )
	{
		this.clientConfig = clientConfig;
		status = null;
		// This may be null in TfsProperties; fromPath rejects that case before it calls this
		// constructor.
		localPath = properties.getLocalPath();
		depotPath = properties.getDepotPath();
		version = properties.getChangeset();
		synchedVersion = properties.getSynchedVersion();
	}

	public static TfsLocalVersion fromPath( TfsClientConfiguration clientConfig, File file,
			IProgressMonitor monitor ) throws ScmCommunicationException
	{
		final TfsProperties properties = TfsCommandProperties.getProperties( clientConfig,
				file.getAbsolutePath(), false, monitor );
		if( properties == null )
			throw new ScmUncontrolledFileException( TfsSystem.INSTANCE, file );

		// A missing local path also counts as uncontrolled here. getContent and getDate call
		// methods on localPath and need it set.
		if( properties.getLocalPath() == null )
			throw new ScmUncontrolledFileException( TfsSystem.INSTANCE, file );

		Validate.isTrue( StringUtils.isNotEmpty( properties.getDepotPath() ),
				"No server path for " + properties );

		return new TfsLocalVersion( clientConfig, properties );
	}

	public static TfsLocalVersion fromStatus( TfsClientConfiguration clientConfig, TfsStatus status,
			IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// A null or empty local item or server path fails here with IllegalArgumentException.
		Validate.isTrue( StringUtils.isNotEmpty( status.getLocalItem() ), "No local item for " + status );
		Validate.isTrue( StringUtils.isNotEmpty( status.getServerPath().getPath() ), "No server path for " + status );

		TfsServerPath synchedVersion = null;
		// An empty source item means the status's own server path is the synched spec when it has
		// a changeset. Otherwise the source item's properties are queried, with the deleting flag
		// set for DELETING entries.
		if( StringUtils.isEmpty( status.getSourceItem() ) )
		{
			if( StringUtils.isNotEmpty( status.getServerPath().getChangeset() ) )
			{
				synchedVersion = status.getServerPath();
			}
		}
		else
		{
			final TfsProperties properties = TfsCommandProperties.getProperties( clientConfig,
					status.getSourceItem(), status.getState().equals( State.DELETING ), monitor );
			if( properties == null )
				throw new ScmUncontrolledFileException( status.getServerPath().toString() + " is not a Team Foundation Server file" );
			synchedVersion = properties.getSynchedVersion();
		}

		return new TfsLocalVersion( clientConfig, status, synchedVersion );
	}
}
