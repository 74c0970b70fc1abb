package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs "cleartool find path -version version(selector) -print" to resolve a version selector such
 * as "/main/int/LATEST" to a version id.
 */
public class ClearCaseCommandFind extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private String[] output;

	private ClearCaseCommandFind( ClearCaseClientConfiguration clientConfig, File localPath, String versionSelector )
	{
		super( clientConfig );

		getArgs().add( "find" );
		getArgs().add( localPath.getPath() );
		getArgs().add( "-version" );
		getArgs().add( "version(" + versionSelector + ")" );
		getArgs().add( "-print" );
	}

	public void processStdout( String[] stdout, IProgressMonitor monitor )
	{
		output = stdout;
	}

	/**
	 * @return the version after "@@" in the first line printed, or null when nothing was found
	 */
	String parseVersion()
	{
		if ( output == null || output.length == 0 )
			return null;
		return StringUtils.substringAfter( output[ 0 ].trim(), "@@" );
	}

	public static String findLatest( ClearCaseClientConfiguration clientConfig, File localPath, String versionSelector, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		ClearCaseCommandFind find = new ClearCaseCommandFind( clientConfig, localPath, versionSelector );
		CommandLine.executeCommandLine( find, monitor );
		return find.parseVersion();
	}
}
