package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.PathUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Runs "cleartool lsvtree -all path", which prints one "path@@branch-or-version" line for every
 * branch and version of the element.
 */
public class ClearCaseCommandLsvtree extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private String[] tree = new String[ 0 ];

	public ClearCaseCommandLsvtree( ClearCaseClientConfiguration clientConfig, String localPath )
	{
		super( clientConfig );

		getArgs().add( "lsvtree" );
		getArgs().add( "-all" );
		getArgs().add( localPath );
	}

	public void processStdout( String[] stdout, IProgressMonitor monitor )
	{
		tree = stdout;
	}

	/**
	 * Finds the branch of a stream: the branch whose last part is the stream's name. A stream
	 * selector such as "stream:int@/vobs/pvob" is reduced to its name first.
	 *
	 * @return the branch, e.g. "/main/int", or null if the element has none for the stream
	 */
	public String matchVersion( String stream )
	{
		String streamName = StringUtils.substringBefore( StringUtils.removeStart( stream, "stream:" ), "@" );
		for ( String line : tree )
		{
			String branch = StringUtils.substringAfter( line.trim(), "@@" );
			if ( streamName.equals( branch.substring( PathUtils.lastIndexOfPathSeparator( branch ) + 1 ) ) )
			{
				return branch;
			}
		}
		return null;
	}

	/**
	 * @return the LATEST selector on the branch of the view's default deliver stream, e.g.
	 *         "/main/int/LATEST", or null if there is no such stream or branch
	 */
	public static String getIntegrationLatest( ClearCaseClientConfiguration clientConfig, File localPath, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		monitor.beginTask( "Querying latest version on integration branch", 2 );
		String latest = null;
		String defaultStream = clientConfig.getDefaultDeliverStream( new SubProgressMonitor( monitor, 1 ) );
		if ( StringUtils.isNotEmpty( defaultStream ) )
		{
			ClearCaseCommandLsvtree lsvtree = new ClearCaseCommandLsvtree( clientConfig, localPath.getPath() );
			CommandLine.executeCommandLine( lsvtree, new SubProgressMonitor( monitor, 1 ) );
			String branch = lsvtree.matchVersion( defaultStream );
			if ( branch != null )
			{
				latest = PathUtils.joinPaths( branch, "LATEST", '/' );
			}
		}
		monitor.done();
		return latest;
	}
}
