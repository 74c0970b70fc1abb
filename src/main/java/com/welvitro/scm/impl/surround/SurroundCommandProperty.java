package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs "property" on a single item and turns the output into SurroundProperties.
 */
public class SurroundCommandProperty extends SurroundCommand implements IScmCommandLineText
{
	private final String relativePath;
	private boolean isRepository;
	private String[] result;

	/**
	 * The command runs in the item's parent directory with the bare name as its target. For
	 * example, /work/src/Foo.java runs in /work/src with item "Foo.java".
	 */
	private SurroundCommandProperty( SurroundClientConfiguration clientConfig, File localPath )
	{
		super( clientConfig, localPath.getParent() );
		relativePath = localPath.getName();
	}

	@Override
	public List<String> getArgs()
	{
		List<String> args = new ArrayList<>();
		args.add( "property" );
		// The repository form passes "/" and sends the name through the "p" option, not as an item
		// spec.
		if( isRepository ) {
			args.add( "/" );
			args.add( formatOption( "p", relativePath ) );
		}
		else {
			addItemSpec( args, relativePath );
		}
		addServerOptions( args );
		return args;
	}

	@Override
	public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
	{
		result = fixupLines( stdout );
	}

	/**
	 * Get file properties for a branch, folder or file
	 * @param clientConfig Surround client configuration
	 * @param localPath the local path of a file, folder or branch
	 * @param monitor a progress monitor
	 * @return the file properties
	 * @throws ScmCommunicationException if an error occurs
	 */
	public static SurroundProperties getFileProperties( SurroundClientConfiguration clientConfig, File localPath, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		SurroundCommandProperty cmd = new SurroundCommandProperty( clientConfig, localPath );
		// Selects the item-spec form of getArgs.
		cmd.isRepository = false;
		CommandLine.executeCommandLine( cmd, monitor );
		// Properties are read against the logon user name, not the configured user name.
		return SurroundProperties.fromPropertyOutput( cmd.result, clientConfig.getLogonUsername() );
	}
}
