/*
 * Runs the Surround "lcl" command and parses its output into changelists. Each instance is built
 * by a static helper that fills in the id, user and pending filter, runs it through
 * CommandLine.executeCommandLine, and then reads the lines that processStdout stored in result.
 * getPendingChangelists lists the configured user's pending changelists and queries each one again
 * by id through getChangelist. getChangelist marks pending results as pending and sets their
 * author to the configured user.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class SurroundCommandLsChangelist extends SurroundCommand implements IScmCommandLineText
{
	private final String id;
	private final String username;
	private final boolean pending;

	/**
	 * Null until processStdout runs inside executeCommandLine, and the static helpers read it only
	 * after that call returns.
	 */
	private String[] result;

	private SurroundCommandLsChangelist( SurroundClientConfiguration clientConfig, String workingDir, String id, String username, boolean pending )
	{
		super( clientConfig, workingDir );
		this.id = id;
		this.username = username;
		this.pending = pending;
	}

	/**
	 * Built with every argument null and pending false, so getArgs yields "lcl", "-x" and "-v"
	 * ahead of whatever addServerOptions adds.
	 */
	static SurroundCommandLsChangelist getTestCommand()
	{
		return new SurroundCommandLsChangelist( null, null, null, null, false );
	}

	@Override
	public List<String> getArgs()
	{
		List<String> args = new ArrayList<>();

		args.add( "lcl" );

		// A null or empty id or user adds nothing, so the listing is not narrowed by it. For
		// example, id "42", user "bob" and pending true give "lcl", the item spec for 42, the -u
		// option, "-v", then the server options.
		if( StringUtils.isNotEmpty( id ) )
			addItemSpec( args, id );

		if( StringUtils.isNotEmpty( username ) )
			args.add( formatOption( "u", username ) );

		if( !pending )
			args.add( "-x" );

		// verbose
		args.add( "-v" );

		addServerOptions( args );

		return args;
	}

	@Override
	public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
	{
		result = fixupLines( stdout );
	}

	public static List<SurroundChangelist> getPendingChangelists( SurroundClientConfiguration clientConfig, IProgressMonitor monitor )
			throws ScmCommunicationException
	{
		// The three units are one for resolving the working directory, one for the listing, and
		// one split across the per-changelist queries.
		monitor.beginTask( "Querying pending changelists", 3 );
		String workingDir = clientConfig.getWorkingDir( new SubProgressMonitor( monitor, 1 ) ).workdir.getPath();
		SurroundCommandLsChangelist cmd = new SurroundCommandLsChangelist( clientConfig, workingDir, null, clientConfig.getUserName(), true );

		CommandLine.executeCommandLine( cmd, new SubProgressMonitor( monitor, 1 ) );

		List<SurroundChangelist> changelistList = new SurroundChangelistParser( clientConfig, cmd.result ).parseChangelists();

		IProgressMonitor loopMonitor = new SubProgressMonitor( monitor, 1 );
		loopMonitor.beginTask( "Querying pending changelist data", changelistList.size() );
		List<SurroundChangelist> pendingChangelists = new ArrayList<SurroundChangelist>( changelistList.size() );
		for( SurroundChangelist changelist : changelistList ) {
			// Each listed id is fetched again with pending true. An empty listing starts the loop
			// monitor with zero work and returns an empty list.
			pendingChangelists.add( getChangelist( clientConfig, changelist.getId(), true, new SubProgressMonitor( loopMonitor, 1 ) ) );
		}
		loopMonitor.done();
		monitor.done();
		return pendingChangelists;
	}

	public static SurroundChangelist getChangelist( SurroundClientConfiguration clientConfig, String changelistId, boolean pending, IProgressMonitor monitor )
			throws ScmCommunicationException
	{
		monitor.beginTask( "Query changelist id " + changelistId, 2 );
		String workingDir = clientConfig.getWorkingDir( new SubProgressMonitor( monitor, 1 ) ).workdir.getPath();
		SurroundCommandLsChangelist cmd = new SurroundCommandLsChangelist( clientConfig, workingDir, changelistId, clientConfig.getUserName(), pending );
		CommandLine.executeCommandLine( cmd, new SubProgressMonitor( monitor, 1 ) );

		// Only the first parsed changelist is kept, and getting none leads to the exception below.
		SurroundChangelist changelist = SmartBearUtils.getFirstObject( new SurroundChangelistParser( clientConfig, cmd.result ).parseChangelists() );
		if( changelist == null )
			throw new ScmCommunicationException( "Could not find Surround changelist " + changelistId );
		if( pending ) {
			changelist.setPending( pending );
			changelist.setAuthor( clientConfig.getUserName() );
		}
		monitor.done();
		return changelist;
	}
}
