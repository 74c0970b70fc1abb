/*
 * Runs the Surround "wdi" command for a canonical local path and hands its output lines to
 * SurroundWorkDirInfo for parsing. processStdout rejects the output when any line contains the
 * hidden-file message, so a path that is not a working directory surfaces as a
 * ScmCommunicationException instead of a parsed result.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Gets Surround SCM work directory info for a path
 */
public class SurroundCommandWorkDirInfo extends SurroundCommand implements ICommandLineText
{
	private final String path;
	private String[] result;

	private SurroundCommandWorkDirInfo( SurroundClientConfiguration clientConfig, String path )
	{
		super( clientConfig );
		this.path = path;
	}

	@Override
	public List<String> getArgs()
	{
		List<String> args = new ArrayList<>();

		args.add( "wdi" );
		// No server options are added here, unlike the listing and version commands.
		addItemSpec( args, path );

		return args;
	}

	@Override
	public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
	{
		result = fixupLines( stdout );

		// a missing hidden file means the path is not a working directory
		for( String line : result ) {
			if( StringUtils.contains( line, "Hidden file does not exist." ) )
				throw new ScmCommunicationException( MessageFormat.format( "''{0}'' is not a Surround working directory.", path ) );
		}
	}

	@Override
	public String toString()
	{
		// Lists every field, including path and result, one per line.
		return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
	}

	public static SurroundWorkDirInfo getWorkDirInfo( SurroundClientConfiguration clientConfig, File localPath, IProgressMonitor monitor )
			throws ScmCommunicationException
	{
		try
		{
			// Canonicalising can throw IOException, which is wrapped below as a
			// ScmCommunicationException.
			String path = localPath.getCanonicalPath();
			SurroundCommandWorkDirInfo cmd = new SurroundCommandWorkDirInfo( clientConfig, path );
			CommandLine.executeCommandLine( cmd, monitor );
			return SurroundWorkDirInfo.fromWorkDirInfoOutput( cmd.result );
		}
		catch( IOException e )
		{
			throw new ScmCommunicationException( e );
		}
	}
}
