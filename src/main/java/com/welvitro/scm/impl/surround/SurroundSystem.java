/*
 * Describes one SCM system to the host framework: a single shared instance supplies its token and
 * alias, display labels, feature flags and pass-through formatting, and builds client
 * configurations. Both getClientConfiguration overloads first build a configuration from the
 * options and check the installed command-line client's version. The file-based overload then
 * probes whether the given checkout belongs to this system by setting a working directory and, for
 * files, querying properties. When that probe fails it returns null rather than throwing. Progress
 * monitors are divided into sub-monitors of one unit per step.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class SurroundSystem implements IScmSystem
{
	public static final String TOKEN = "surround"; 
	
	/**
	 * The constructor is private, so this is the only instance.
	 */
	public static final SurroundSystem INSTANCE = new SurroundSystem();
	
	private SurroundSystem() { }

	@Override
	public SurroundClientConfiguration getClientConfiguration( final IScmOptions options, final IAskUser askUser, final IProgressMonitor monitor )
		throws ScmConfigurationException 
	{
		try 
		{
			// Two units: one for reading the options and one for the version check; a
			// communication failure in either surfaces as a configuration error.
			monitor.beginTask( "Get Surround client configuration", 2 );
			SurroundClientConfiguration clientConfig = SurroundClientConfiguration.fromOptions( options, new SubProgressMonitor( monitor, 1 ));
			SurroundCommandVersion.validateVersion( 
				SurroundCommandVersion.getVersionInfo( clientConfig, new SubProgressMonitor( monitor, 1 ) ) );
			monitor.done();
			return clientConfig;
		}
		catch( ScmCommunicationException e ) 
		{
			throw new ScmConfigurationException( e.getMessage(), e );
		}
	}

	@Override
	public SurroundClientConfiguration getClientConfiguration( final File checkout, final IScmOptions options, final IAskUser askUser, 
		IProgressMonitor monitor ) throws ScmConfigurationException
	{
		// A nonexistent path is not an error; it yields no configuration, and no monitor task is
		// begun.
		if (!checkout.exists()){
			return null;
		}
		SurroundClientConfiguration clientConfig = null;
		// Four units: options, version check, and two for detecting the working directory.
		monitor.beginTask( "Get Surround client configuration for " + checkout, 4 );
		try
		{
			clientConfig = SurroundClientConfiguration.fromOptions( options, new SubProgressMonitor( monitor, 1 ) );
			SurroundCommandVersion.validateVersion( SurroundCommandVersion.getVersionInfo( clientConfig,
					new SubProgressMonitor( monitor, 1 ) ) );
		}
		catch (CommandLineExeMissingException e)
		{
			// A missing client executable means this system cannot be used here, so null is
			// returned. Other communication failures during setup, caught just below, abort with a
			// configuration error instead.
			ScmUtils.getLog().debug( e );
			monitor.done();
			return null;
		}
		catch( ScmCommunicationException e )
		{
			throw new ScmConfigurationException( e.getMessage(), e );
		}

		try
		{
			if( checkout.isDirectory() )
			{
				// A directory becomes the working directory itself, and worked(1) accounts for the
				// unit a file would spend on its properties query.
				clientConfig.setWorkingDir( checkout, new SubProgressMonitor( monitor, 1 ) );
				monitor.worked( 1 );
			}
			else
			{
				// A file with no parent directory cannot have a working directory, so it is not
				// recognised and both remaining units are marked done.
				if( checkout.getParentFile() == null )
				{
					clientConfig = null;
					monitor.worked( 2 );
				}
				else
				{
					clientConfig.setWorkingDir( checkout.getParentFile(), new SubProgressMonitor( monitor, 1 ) );
					// The returned properties are not kept; only whether the query throws matters,
					// since a failure below turns the result into null.
					SurroundCommandProperty.getFileProperties( clientConfig, checkout, new SubProgressMonitor( monitor, 1 ) );
				}
			}
		}
		catch( ScmCommunicationException e )
		{
			// Failures while detecting the working directory mean the checkout is not recognised,
			// so they are logged at debug level and give null instead of an exception.
			ScmUtils.getLog().debug( e );
			clientConfig = null;
		}

		monitor.done();

		return clientConfig;
	}

	@Override
	public String getToken() 
	{
		return TOKEN;
	}

	@Override
	public Set<String> getTokenAliases()
	{
		// Alternative token accepted in addition to TOKEN.
		return Collections.singleton( "surroundscm" );
	}

	@Override
	public String getVendorName() 
	{
		return "Seapine";
	}

	@Override
	public String formatChangelist( final String changeId )
	{
		// Changelist ids, like version numbers below, are shown exactly as given.
		return changeId;
	}

	@Override
	public String formatVersion( final String versionNumber ) 
	{
		return versionNumber;
	}

	/**
	 * Performs no check, in line with supportsCheckingAccessPermission returning false.
	 */
	@Override
	public void checkAccessPermission( final IScmOptions options, final IAskUser askUser, final String depotPath, final String user,
		final InetAddress host, IProgressMonitor monitor ) throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException 
	{
	}

	@Override
	public boolean canMapToServer(final IScmConnectionParameters config ) 
	{
		// Connection parameters are never mapped to a server, and initializeServer below is
		// correspondingly empty.
		return false;
	}

	@Override
	public void initializeServer( final IScmServer server, final IScmConnectionParameters connectionParams )
	{
	}

	@Override
	public String formatClientConfiguration( final IScmConnectionParameters params ) 
	{
		// Only the first configuration value is used, the one labelled "Server address and port"
		// below; the other two prefix arguments are null.
		return SurroundClientConfiguration.getServerPrefix( params.getConfigA(), null, null );
	}

	@Override
	public IScmConnectionParameterLabels getClientConfigurationLabels() 
	{
		return new ScmConnectionParameterLabels( "Server address and port" );
	}

	@Override
	public String getName() 
	{
		return "Surround SCM";
	}

	@Override
	public Tuple<String> getNamedVersionDescription() 
	{
		// Labels for the two parts of a named version: its server path and its version.
		return new Tuple<String>( "Server path", "Version" );
	}

	@Override
	public String getLocalAtomicChangelistsText() 
	{
		return "Pending Changelists";
	}

	@Override
	public String getSubmittedAtomicChangelistsText()
	{
		return "Committed Changelists";
	}

	@Override
	public boolean supportsCheckingAccessPermission() 
	{
		return false;
	}

	@Override
	public boolean supportsLocalAtomicChangelists() 
	{
		// Pending and committed changelists are supported; diffs are not.
		return true;
	}

	@Override
	public boolean supportsDiffs() 
	{
		return false;
	}

	@Override
	public boolean supportsSubmittedAtomicChangelists() 
	{
		return true;
	}
	
}
