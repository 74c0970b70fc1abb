package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs "cleartool describe" on a file, or on one version of it, and reads owner, date, version,
 * predecessor and comment. A file that is not a VOB element gives empty fields and the
 * UNCONTROLLED state.
 */
public class ClearCaseCommandDescribe extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private ClearCaseCommitInfo commitInfo;

	/**
	 * @param version the version, or null for the version selected in the view
	 */
	ClearCaseCommandDescribe( ClearCaseClientConfiguration clientConfig, File localPath, String version )
	{
		super( clientConfig );

		getArgs().add( "describe" );
		getArgs().add( "-fmt" );
		// The comment comes last: it may hold tabs and line breaks.
		getArgs().add( "%u\\t%Nd\\t%Vn\\t%PVn\\t%Nc" );
		getArgs().add( version == null ? localPath.getPath() : ClearCaseDecoratedName.joinParts( localPath.getPath(), version ) );
	}

	public void processStdout( String[] stdout, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		String[] fields = StringUtils.splitPreserveAllTokens( StringUtils.join( stdout, '\n' ), "\t", 5 );
		if ( fields == null || fields.length != 5 )
		{
			throw new ScmCommunicationException( "Unexpected describe output: " + StringUtils.join( stdout, '\n' ) );
		}
		Date date = StringUtils.isEmpty( fields[ 1 ] ) ? null : ClearCaseUtils.parseDate( fields[ 1 ] );
		commitInfo = new ClearCaseCommitInfo( fields[ 0 ], date, fields[ 2 ], fields[ 3 ], fields[ 4 ] );
		if ( StringUtils.isEmpty( fields[ 2 ] ) )
		{
			commitInfo.setState( IScmCommitInfo.State.UNCONTROLLED );
		}
	}

	public ClearCaseCommitInfo getCommitInfo()
	{
		return commitInfo;
	}

	public static ClearCaseCommitInfo getCommitInfo( ClearCaseClientConfiguration clientConfig, File localPath, String version, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		ClearCaseCommandDescribe describe = new ClearCaseCommandDescribe( clientConfig, localPath, version );
		CommandLine.executeCommandLine( describe, monitor );
		return describe.getCommitInfo();
	}
}
