/*
 * Asks cleartool for the default deliver target of a view's UCM stream: the constructor fixes the
 * arguments, getWorkingDirectory runs the command in the given directory, and processStdout keeps
 * only the first line of output.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs "cleartool lsstream -fmt %[def_deliver_tgt]p" in a view, which prints the default deliver
 * target of the view's UCM stream.
 */
public class ClearCaseCommandLsstream extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private final File directory;
	private String defaultDeliverStream;

	ClearCaseCommandLsstream( ClearCaseClientConfiguration clientConfig, File directory )
	{
		super( clientConfig );
		this.directory = directory;

		getArgs().add( "lsstream" );
		getArgs().add( "-fmt" );
		getArgs().add( "%[def_deliver_tgt]p" );
	}

	/**
	 * The command names no stream, so the directory it runs in decides which view, and so which
	 * stream, is asked about.
	 */
	@Override
	public File getWorkingDirectory()
	{
		return directory;
	}

	public void processStdout( String[] stdout, IProgressMonitor monitor )
	{
		// No output, or a blank first line, becomes null, so getDefaultDeliverStream gives null
		// both when there is no target and when nothing was printed.
		defaultDeliverStream = stdout.length > 0 ? StringUtils.trimToNull( stdout[ 0 ] ) : null;
	}

	public String getDefaultDeliverStream()
	{
		return defaultDeliverStream;
	}
}
