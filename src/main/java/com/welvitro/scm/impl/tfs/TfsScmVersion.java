/*
 * Represents one server-side revision of a file, built from a change entry and the item within it
 * that matches the file's path. The constructor copies the change's author, comment, date and
 * transaction id, plus the item's state, into a commit-info object. Content is fetched from the
 * server through a view command. History runs the history command and turns each change into a
 * version until one lacks the path.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TfsScmVersion implements IScmVersion
{
	private final TfsClientConfiguration clientConfig;
	private final TfsServerPath serverPath;
	private final String version;

	@Override
	public TfsClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	@Override
	public IScmCommitInfo getCommitInfo( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return commitInfo;
	}

	@Override
	public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// A deleting revision has no content, so an empty array is returned without calling the
		// server.
		if( commitInfo.getState().equals( IScmCommitInfo.State.DELETING ) )
			return new byte[ 0 ];

		byte[] content = TfsCommandView.getContent( clientConfig, serverPath.toString(), null, monitor );
		// The full content is fetched first and then passed through truncateIfNeeded with
		// maxContentSize.
		return ScmUtils.truncateIfNeeded( maxContentSize, content );
	}

	@Override
	public String getDepotPath()
	{
		return serverPath.getPath();
	}

	@Override
	public String getFullyQualifiedVersion()
	{
		return version;
	}

	@Override
	public List<IScmVersion> getHistory( int numVersions, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return getHistory( clientConfig, serverPath, numVersions, monitor );
	}

	@Override
	public File getLocalPath()
	{
		return null;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public boolean isLocalVersion()
	{
		return false;
	}

	public TfsScmVersion( TfsClientConfiguration clientConfig, TfsChange change, TfsChange.Item item )
	{
		this.clientConfig = clientConfig;
		this.serverPath = item.getServerPath();

		this.version = change.getVersion();
		commitInfo.setAtomicTransactionId( change.getAtomicTransactionId() );
		commitInfo.setAuthor( change.getAuthor() );
		commitInfo.setComment( change.getComment() );
		commitInfo.setDate( change.getDate() );
		commitInfo.setState( item.getState() );
	}

	/**
	 * Field initializers run before the constructor body, so this object already exists when the
	 * constructor fills it, even though it is declared below.
	 */
	private final ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();

	public static List<IScmVersion> getHistory( TfsClientConfiguration clientConfig,
			TfsServerPath versionSpec, int numVersions, IProgressMonitor monitor )
					throws ScmCommunicationException
	{
		// Zero or negative counts return an empty list without calling the server.
		if( numVersions < 1 )
			return Collections.emptyList();

		List<TfsChange> changes = TfsCommandHistory.getHistory( clientConfig, versionSpec, numVersions, monitor );
		return getHistory( clientConfig, versionSpec, changes );
	}

	static List<IScmVersion> getHistory( TfsClientConfiguration clientConfig,
			TfsServerPath versionSpec, List<TfsChange> changes )
	{
		String depotPath = versionSpec.getPath();

		List<IScmVersion> history = new ArrayList<IScmVersion>( changes.size() );
		for( TfsChange change: changes )
		{
			// The loop stops at the first change with no item for this path, so the result is the
			// unbroken leading run of matches. For example, match, match, miss, match yields two
			// versions.
			TfsChange.Item item = change.getMatchingPath( depotPath );
			if( item != null )
			{
				history.add( new TfsScmVersion( clientConfig, change, item ) );
			}
			else
			{
				// The stack trace is built only when debug logging is on, which avoids that cost
				// otherwise.
				if( ScmUtils.getLog().isDebugEnabled() )
				{
					ScmUtils.getLog().debug( depotPath + " not found in history" );
					ScmUtils.getLog().debug( getCurrentStackTrace() );
				}
				break;
			}
		}
		return history;
	}

	private static String getCurrentStackTrace()
	{
		// Prints a fresh Throwable's trace into memory, capturing the call path that led to this
		// history request.
		ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
		PrintStream errorPrinter = new PrintStream( errorStream );
		new Throwable().printStackTrace( errorPrinter );
		errorPrinter.flush();

		return errorStream.toString();
	}
}
