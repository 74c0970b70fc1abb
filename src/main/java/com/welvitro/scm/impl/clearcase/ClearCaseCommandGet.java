package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs "cleartool get -to destination path@@version", which writes the content of that version to
 * the destination. The destination must not exist yet.
 */
public class ClearCaseCommandGet extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	public ClearCaseCommandGet( ClearCaseClientConfiguration clientConfig, File localPath, String version, File destination )
	{
		super( clientConfig );

		getArgs().add( "get" );
		getArgs().add( "-to" );
		getArgs().add( destination.getPath() );
		getArgs().add( ClearCaseDecoratedName.joinParts( localPath.getPath(), version ) );
	}

	public void processStdout( String[] stdout, IProgressMonitor monitor )
	{
		// The content goes to the destination file; nothing is printed.
	}
}
