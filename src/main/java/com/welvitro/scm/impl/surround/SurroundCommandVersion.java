/*
 * Runs the Surround "version" command and checks the reported client build against a minimum.
 * getVersionInfo returns the raw stdout lines, and validateVersion takes such lines as its input
 * and reads the version from the first of them.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.GenericVersionNumber;
import com.welvitro.util.ColumnedFields;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SurroundCommandVersion extends SurroundCommand implements ICommandLineText
{
	// we only support Surround client build 2009.1 or higher
	private static final GenericVersionNumber MIN_SURROUND_CLIENT_BUILD = new GenericVersionNumber( "2009.1.0" );

	private String[] result;

	private SurroundCommandVersion( SurroundClientConfiguration clientConfig )
	{
		super( clientConfig );
	}

	@Override
	public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
	{
		result = fixupLines( stdout );
	}

	@Override
	public List<String> getArgs()
	{
		List<String> args = new ArrayList<>();
		args.add( "version" );
		addServerOptions( args );
		return args;
	}

	public static String[] getVersionInfo( SurroundClientConfiguration clientConfig, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		SurroundCommandVersion cmd = new SurroundCommandVersion( clientConfig );
		CommandLine.executeCommandLine( cmd, monitor );
		return cmd.result;
	}

	/**
	 * Validate Surround client version
	 * @param versionInfo version info from the Surround client
	 * @throws ScmCommunicationException if an error occurs communicating with Surround
	 * @throws ScmConfigurationException if the Surround version is incompatible
	 */
	public static void validateVersion( String[] versionInfo ) throws ScmCommunicationException, ScmConfigurationException
	{
		// validate surround client version is supported
		if (!ArrayUtils.isEmpty(versionInfo))
		{
			// Only the first line is read, and the version is searched for in the value half of
			// its colon-delimited pair.
			Pair<String, String> pair = ColumnedFields.parseColonDelimitedPair( versionInfo[0] );
			if( pair != null )
			{
				GenericVersionNumber version = GenericVersionNumber.find( pair.getValue() );
				// A version that cannot be found, or one lower than the minimum, raises a
				// configuration error, while an acceptable one returns early.
				if( version == null || version.compareTo( MIN_SURROUND_CLIENT_BUILD ) < 0 )
					throw new ScmConfigurationException( "Surround client must be version " + MIN_SURROUND_CLIENT_BUILD + " or higher.  Download a more recent client from Seapine" );
				return;
			}
		}
		// Reached for null or empty input, or when the first line yields no pair, so an unreadable
		// report is a communication error rather than a configuration one.
		throw new ScmCommunicationException( "Unknown Surround client version" );
	}
}
