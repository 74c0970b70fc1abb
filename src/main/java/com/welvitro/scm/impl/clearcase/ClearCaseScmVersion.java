/*
 * Models one version of a ClearCase element as a local path, a server path and a version string,
 * and answers content, commit info and history questions about it. Instances derived from one
 * starting instance share a single version map, so getScmVersion hands back the same object for a
 * version string and reuses any commit info cached on it. Commit info is fetched lazily with a
 * describe command unless a factory or the lshistory parsers set it first. getHistory walks
 * predecessors through that info. The static factories canonicalize the path, look up its server
 * path and turn a LATEST version into a concrete one before returning.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.Streams;
import com.welvitro.util.commons.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * IScmVersion for ClearCase.
 * <p/>
 */
public class ClearCaseScmVersion implements IScmVersion
{


	private final ClearCaseClientConfiguration clientConfig;


	private final File localPath;
	private final String serverPath;

	/**
	 * Maps version strings to instances. The first constructor creates it with that instance as
	 * its only entry, and the second constructor shares it by reference, so lookups across one
	 * element's versions reuse objects.
	 */
	private final Map<String, ClearCaseScmVersion> versionMap;

	private final String version;

	/**
	 * Cached describe result: null until getCommitInfo fetches it or a factory sets it, and
	 * replaced afterwards only through setCommitInfo.
	 */
	private ClearCaseCommitInfo commitInfo;

	/**
	 * Starts a new version family whose fresh map holds just this instance under its own version
	 * string; this is the only constructor that accepts a checked-out version.
	 */
	private ClearCaseScmVersion( ClearCaseClientConfiguration clientConfig, File localPath, String serverPath, String version )
	{
		this.clientConfig = clientConfig;
		this.localPath = localPath;
		this.serverPath = serverPath;
		this.version = version;

		versionMap = new HashMap<String, ClearCaseScmVersion>();
		versionMap.put( version, this );
	}

	/**
	 * Derives a sibling version of the same element: configuration, local path and server path
	 * come from rev and the map is shared. This constructor does not add the new object to the
	 * map; getScmVersion does that.
	 */
	private ClearCaseScmVersion( String version, ClearCaseScmVersion rev )
	{
		this.clientConfig = rev.clientConfig;
		this.localPath = rev.localPath;
		this.serverPath = rev.serverPath;
		this.version = version;
		this.versionMap = rev.versionMap;

		// Use the other constructor for a checked out file
		Validate.isTrue( !ClearCaseUtils.isCheckedOut( version ) );
	}

	@Override
	public ClearCaseClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	@Override
	public File getLocalPath()
	{
		return localPath;
	}

	@Override
	public String getDepotPath()
	{
		return serverPath;
	}

	@Override
	public String getFullyQualifiedVersion()
	{
		return version;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	/**
	 * A version counts as local only when its string ends in CHECKEDOUT, which makes getContent
	 * read the working file instead of fetching from the server.
	 */
	@Override
	public boolean isLocalVersion()
	{
		return isCheckedOut();
	}

	public boolean isCheckedOut()
	{
		return ClearCaseUtils.isCheckedOut( version );
	}


	@Override
	public ClearCaseCommitInfo getCommitInfo( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// The first call runs describe for this version on the local path; later calls, and
		// instances whose info a factory set, skip the command. An empty version fails Validate
		// before any command runs.
		if ( commitInfo == null )
		{
			Validate.notEmpty( version );
			commitInfo = ClearCaseCommandDescribe.getCommitInfo( getClientConfiguration(), localPath, version, monitor );
		}
		return commitInfo;
	}

	void setCommitInfo( ClearCaseCommitInfo commitInfo )
	{
		this.commitInfo = commitInfo;
	}

	// Will return an empty array if local file doesn't exist on disk (e.g. deleted).
	@Override
	public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Directories also yield an empty array here, so no get command runs for them.
		if ( !localPath.exists() || localPath.isDirectory() )
			return new byte[0];

		if ( isLocalVersion() )
		{
			return ScmUtils.getFileContent( getLocalPath(), maxContentSize, monitor );
		}
		else
		{
			// Two progress units: one for the get command and one for reading the temp file back,
			// with maxContentSize passed on to the read.
			monitor.beginTask( "Getting content of ClearCase version", 2 );
			byte[] content = null;
			try
			{
				// Fetch the version into a temp file and read it back.
				File tempFile = File.createTempFile( "clearcasedata", null );
				try
				{
					// Remove the temp file before the get command writes it.
					tempFile.delete();

					ClearCaseCommandGet get = new ClearCaseCommandGet( getClientConfiguration(), getLocalPath(), version, tempFile );
					CommandLine.executeCommandLine( get, new SubProgressMonitor( monitor, 1 ) );
					content = Streams.readFile( tempFile, maxContentSize, new SubProgressMonitor( monitor, 1 ) );
				}
				finally
				{
					// Runs on success and on failure, so the fetched copy is removed even when the
					// command or the read throws. An IOException is then rethrown as
					// ScmCommunicationException.
					tempFile.delete();
				}
			}
			catch ( IOException e )
			{
				throw new ScmCommunicationException( e );
			}
			monitor.done();
			return content;
		}
	}

	/**
	 * Returns the shared instance for a version string, creating and registering it on first
	 * request. A string already in the map, including the family's starting version, builds no new
	 * object.
	 */
	public ClearCaseScmVersion getScmVersion( String version )
	{
		ClearCaseScmVersion scmVersion = versionMap.get( version );
		if ( scmVersion == null )
		{
			scmVersion = new ClearCaseScmVersion( version, this );
			versionMap.put( version, scmVersion );
		}
		return scmVersion;
	}

	private ClearCaseScmVersion getPredecessor( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// TODO: Replace with 'describe -predecessor'?

		String predecessorVersion = getCommitInfo( monitor ).getPredecessorVersion();
		// A null or empty predecessor ends the walk in getHistory.
		if ( StringUtils.isEmpty( predecessorVersion ) )
			return null;

		// A version naming itself as predecessor would make getHistory loop forever, so it fails
		// with IllegalArgumentException instead.
		Validate.isTrue( !StringUtils.equals( getVersion(), predecessorVersion ) );
		return getScmVersion( predecessorVersion );
	}

	@Override
	public List<IScmVersion> getHistory( int numVersions, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		monitor.beginTask( "Get ClearCase history for " + getLocalPath(), IProgressMonitor.UNKNOWN );

		// Walks back from this version until a version has no predecessor or numVersions entries
		// are collected. Ordinal-0 versions are passed through but not added: with numVersions 3
		// and the chain \main\dev\1, \main\dev\0, \main\5, \main\4, the result is 1, 5, 4. A
		// numVersions of 0 still returns this version when its ordinal is nonzero, because the
		// size test follows the add.
		final List<IScmVersion> history = new ArrayList<IScmVersion>();
		ClearCaseScmVersion currentVersion = this;
		while ( currentVersion != null )
		{
			int vn = new ClearCaseVersion( currentVersion.getVersion() ).getOrdinal();
			if ( vn != 0 )
			{
				history.add( currentVersion );
			}

			if ( history.size() >= numVersions )
			{
				break;
			}
			// Each step may run describe for a version without cached commit info, and takes one
			// progress unit.
			currentVersion = currentVersion.getPredecessor( new SubProgressMonitor( monitor, 1 ) );
		}

		monitor.done();

		if ( ScmUtils.getLog().isDebugEnabled() )
		{
			StringBuilder sb = new StringBuilder();
			sb.append( "Content history for '" ).
					append( ClearCaseDecoratedName.joinParts( getLocalPath().getPath(), getVersion() ) ).
					append( "':" ).
					append( SystemUtils.LINE_SEPARATOR );
			for ( int i = 0; i < history.size(); i++ )
			{
				if ( i > 0 )
					sb.append( ", " );
				sb.append( history.get( i ).getVersion() );
			}
			ScmUtils.getLog().debug( sb.toString() );
		}
		return history;
	}

	/**
	 * Builds the first instance of a family. The path is canonicalized and its server path queried
	 * (first unit). A LATEST version costs a describe (second unit) to learn the concrete version,
	 * which becomes a sibling sharing the map; otherwise the second unit is marked worked to keep
	 * the total at two.
	 */
	public static ClearCaseScmVersion getScmVersionFromPath( ClearCaseClientConfiguration clientConfig, File localPath, String version, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		monitor.beginTask( "Finding version of " + localPath, 2 );
		File canonicalPath = ClearCaseUtils.canonicalize( localPath );
		String serverPath = clientConfig.getServerPath( canonicalPath.getPath(), new SubProgressMonitor( monitor, 1 ) );

		ClearCaseScmVersion scmVersion = new ClearCaseScmVersion( clientConfig, canonicalPath, serverPath, version );

		// If we are asked for the LATEST version, we need to query server
		if ( ClearCaseUtils.isLatest( version ) )
		{
			version = scmVersion.getCommitInfo( new SubProgressMonitor( monitor, 1 ) ).getVersion();
			scmVersion = new ClearCaseScmVersion( version, scmVersion );
		}
		else
		{
			monitor.worked( 1 );
		}

		// Directories get a synthetic commit info in ADDEDDIRECTORY state, so getCommitInfo never
		// runs describe for them.
		if ( localPath.isDirectory() )
		{
			ClearCaseCommitInfo commitInfo = new ClearCaseCommitInfo( null, null, null, null, null );
			commitInfo.setState( IScmCommitInfo.State.ADDEDDIRECTORY );
			scmVersion.setCommitInfo( commitInfo );
		}
		monitor.done();
		return scmVersion;
	}

	/**
	 * Same setup as getScmVersionFromPath, but with no LATEST resolution: the version string is
	 * used as given.
	 */
	public static ClearCaseScmVersion getScmVersionFromDeletedFile( ClearCaseClientConfiguration clientConfig, File localPath, String version, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		monitor.beginTask( "Finding version of " + localPath, 2 );
		File canonicalPath = ClearCaseUtils.canonicalize( localPath );
		String serverPath = clientConfig.getServerPath( canonicalPath.getPath(), new SubProgressMonitor( monitor, 1 ) );

		ClearCaseScmVersion scmVersion = new ClearCaseScmVersion( clientConfig, canonicalPath, serverPath, version );

		// If file doesn't exist locally, must be deleted
		if ( !localPath.exists() )
		{
			// The DELETING state set here also means getCommitInfo runs no describe for this
			// instance.
			ClearCaseCommitInfo commitInfo = new ClearCaseCommitInfo( null, null, null, null, null );
			commitInfo.setState( IScmCommitInfo.State.DELETING );
			scmVersion.setCommitInfo( commitInfo );
		}

		monitor.done();
		return scmVersion;
	}

	public static ClearCaseLocalCheckout getLocalCheckoutFromPath( ClearCaseClientConfiguration clientConfig, File localPath, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		monitor.beginTask( "Querying local version of ClearCase file " + localPath, 2 );
		// Describe with a null version supplies the version string used to build the instance. Its
		// commit info is then set on that instance, so describe is not run again for it.
		ClearCaseCommitInfo commitInfo = ClearCaseCommandDescribe.getCommitInfo( clientConfig, localPath, null, new SubProgressMonitor( monitor, 1 ) );
		ClearCaseScmVersion localVersion = getScmVersionFromPath( clientConfig, localPath, commitInfo.getVersion(), new SubProgressMonitor( monitor, 1 ) );
		localVersion.setCommitInfo( commitInfo );
		monitor.done();
		return new ClearCaseLocalCheckout( localVersion );
	}

	static ClearCaseScmVersion getScmVersionFromHistory( String path, String serverPath, String[] lshistory )
	{
		// An empty array leaves this null, and Validate.notNull then throws
		// IllegalArgumentException.
		ClearCaseScmVersion baseVersion = null;
		for ( String line : lshistory )
		{
			String[] versions = ClearCaseCommandLsHistory.getVersionsFromLine( line );
			// The two version strings parsed from the line go into the commit info, which
			// getPredecessor later reads to chain the lines without a server call.
			ClearCaseCommitInfo commitInfo = new ClearCaseCommitInfo( "owner", new Date(), versions[ 0 ], versions[ 1 ], "comment" );
			// The first line becomes the base and starts a new family with a fresh default
			// configuration. Later lines are registered in its map, except checked-out ones, which
			// the sibling constructor would reject. A repeated version string overwrites the
			// commit info already stored on that instance.
			if ( baseVersion == null )
			{
				baseVersion = new ClearCaseScmVersion( new ClearCaseClientConfiguration(), new File( path ), serverPath, versions[ 0 ] );
				baseVersion.setCommitInfo( commitInfo );
			}
			else if ( !ClearCaseUtils.isCheckedOut( versions[ 0 ] ) )
			{
				ClearCaseScmVersion scmVersion = baseVersion.getScmVersion( versions[ 0 ] );
				scmVersion.setCommitInfo( commitInfo );
			}
		}
		Validate.notNull( baseVersion );
		return baseVersion;
	}

	static ClearCaseScmVersion getScmVersionFromHistory( String path, String serverPath, String startingVersion, String[] lshistory )
	{
		ClearCaseScmVersion baseVersion = null;

		// Parses from the first line whose first version equals startingVersion to the end of the
		// array, so earlier lines are ignored. When no line matches, Validate.notNull throws
		// IllegalArgumentException.
		for ( int i = 0; i < lshistory.length; i++ )
		{
			String[] versions = ClearCaseCommandLsHistory.getVersionsFromLine( lshistory[ i ] );
			if ( StringUtils.equals( startingVersion, versions[ 0 ] ) )
			{
				baseVersion = getScmVersionFromHistory( path, serverPath, ( String[] ) ArrayUtils.subarray( lshistory, i, lshistory.length ) );
				break;
			}
		}

		Validate.notNull( baseVersion );
		return baseVersion;
	}

	static ClearCaseLocalCheckout getLocalCheckoutFromHistory( String path, String serverPath, String[] lshistory )
	{
		return new ClearCaseLocalCheckout( getScmVersionFromHistory( path, serverPath, lshistory ) );
	}

	static ClearCaseLocalCheckout getLocalCheckoutFromHistory( String path, String serverPath, String startingVersion, String[] lshistory )
	{
		return new ClearCaseLocalCheckout( getScmVersionFromHistory( path, serverPath, startingVersion, lshistory ) );
	}

	public String toString()
	{
		return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
	}
}
