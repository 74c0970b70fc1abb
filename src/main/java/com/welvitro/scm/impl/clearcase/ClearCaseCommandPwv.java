package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs "cleartool pwv -root" in a directory to find the root of the view it lies in.
 */
public class ClearCaseCommandPwv extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private final File directory;
	private String viewRoot;

	private ClearCaseCommandPwv( ClearCaseClientConfiguration clientConfig, File directory )
	{
		super( clientConfig );
		this.directory = directory;

		getArgs().add( "pwv" );
		getArgs().add( "-root" );
	}

	@Override
	public File getWorkingDirectory()
	{
		return directory;
	}

	public void processStdout( String[] stdout, IProgressMonitor monitor )
	{
		viewRoot = stdout.length > 0 ? stdout[ 0 ].trim() : "";
	}

	/**
	 * @return the view root of the path, or an empty string when cleartool prints none (a view set
	 *         with setview)
	 */
	public static String getViewRoot( ClearCaseClientConfiguration clientConfig, File localPath, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// Runs in the nearest existing directory, so a deleted file still finds its view.
		File directory = localPath;
		while ( directory != null && !directory.isDirectory() )
		{
			directory = directory.getParentFile();
		}
		ClearCaseCommandPwv pwv = new ClearCaseCommandPwv( clientConfig, directory );
		CommandLine.executeCommandLine( pwv, monitor );
		return StringUtils.defaultString( pwv.viewRoot );
	}
}
