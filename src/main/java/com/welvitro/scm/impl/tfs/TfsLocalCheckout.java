/*
 * Represents a working-copy file under Team Foundation Server as a local checkout, built either
 * from a pending-change status entry by fromStatus or from a properties query on a path by
 * fromPath. Both factories validate their input and resolve a synched server version spec. They
 * then call a package-private constructor that fixes the depot path, the reported version and the
 * base spec. The load methods return those stored values, except loadBaseVersion, which asks the
 * server history for the newest entry of the synched spec. A non-null status marks the file as
 * modified; without one the file is reported as controlled.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.impl.common.AbstractScmLocalCheckout;
import com.welvitro.util.SmartBearUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;

public class TfsLocalCheckout extends AbstractScmLocalCheckout
{
	/**
	 * Pending-change entry; it is null when the object is built from properties, and loadModified
	 * and loadState test exactly that.
	 */
	private final TfsStatus status;
	private final String version;
	private final TfsServerPath synchedVersion;
	private final String depotPath;

	/**
	 * The version is chosen in order: the status's own changeset, then the synched spec's
	 * changeset, else null. For example, an empty status changeset with a synched changeset of
	 * "42" gives "42".
	 */
	TfsLocalCheckout( TfsClientConfiguration clientConfig, TfsStatus status, TfsServerPath synchedVersion )
	{
		super( clientConfig, new File( status.getLocalItem() ) );
		this.status = status;
		depotPath = status.getServerPath().getPath();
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

	/**
	 * This route has no pending change, so status stays null and the changeset comes from
	 * TfsProperties.getChangeset, which prefers a positive local changeset over the server one.
	 */
	TfsLocalCheckout( TfsClientConfiguration clientConfig, TfsProperties properties )
	{
		super( clientConfig, properties.getLocalPath() );
		status = null;
		depotPath = properties.getDepotPath();
		version = properties.getChangeset();
		synchedVersion = properties.getSynchedVersion();
	}

	@Override
	public TfsClientConfiguration getClientConfiguration()
	{
		return ( TfsClientConfiguration )super.getClientConfiguration();
	}

	@Override
	public IScmVersion loadBaseVersion( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Without a synched spec there is no server history to ask, so no base version is
		// reported.
		if( synchedVersion == null )
			return null;
		// Requests a history of length 1 and returns the first element of that list.
		return SmartBearUtils.getFirstObject( TfsScmVersion.getHistory(
				getClientConfiguration(), synchedVersion, 1, monitor ) );
	}

	@Override
	public String loadDepotPath( IProgressMonitor monitor )
	{
		return depotPath;
	}

	@Override
	public String loadLocalVersionName( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return version;
	}

	@Override
	public boolean loadModified( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return status != null;
	}

	@Override
	public IScmCommitInfo.State loadState( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return status != null ? status.getState() : IScmCommitInfo.State.CONTROLLED;
	}

	public static TfsLocalCheckout fromPath( TfsClientConfiguration clientConfig, File file,
			IProgressMonitor monitor ) throws ScmCommunicationException
	{
		final TfsProperties properties = TfsCommandProperties.getProperties( clientConfig,
				file.getAbsolutePath(), false, monitor );
		// No properties means the path is not under server control, which is reported as an
		// uncontrolled file.
		if( properties == null )
			throw new ScmUncontrolledFileException( TfsSystem.INSTANCE, file );

		Validate.isTrue( StringUtils.isNotEmpty( properties.getDepotPath() ),
				"No server path for " + properties );

		return new TfsLocalCheckout( clientConfig, properties );
	}

	public static TfsLocalCheckout fromStatus( TfsClientConfiguration clientConfig, TfsStatus status,
			IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// The null check comes first so that a missing local item gets its own message before the
		// emptiness check below.
		Validate.isTrue( status.getLocalItem() != null, "No local item found for " + status.getServerPath() +
				". Check that an English version of Visual Studio is installed" );

		Validate.isTrue( StringUtils.isNotEmpty( status.getLocalItem() ), "No local item for " + status );
		Validate.isTrue( StringUtils.isNotEmpty( status.getServerPath().getPath() ), "No server path for " + status );

		TfsServerPath synchedVersion = null;
		// With no source item, the status's server path is the synched spec if it carries a
		// changeset. Otherwise the source item's properties supply the synched spec, and the
		// deleting flag is passed to that query when the status is DELETING.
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
					status.getSourceItem(), status.getState().equals( IScmCommitInfo.State.DELETING ), monitor );
			if( properties == null )
				throw new ScmUncontrolledFileException( status.getServerPath().toString() + " is not a Team Foundation Server file" );
			synchedVersion = properties.getSynchedVersion();
		}

		return new TfsLocalCheckout( clientConfig, status, synchedVersion );
	}
}
