/*
 * Rewrites an existing changelist by running "p4 change -i -f" and writing a change spec to its
 * standard input. A "submitted" status runs without a client and puts Client and Status into the
 * spec. Any other status runs under "-c client", and "pending" also lists jobs and files. Standard
 * error and the exit code are passed to ScmCmds checks, and no result is produced.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ChangeDescription;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4ChangeDashICmd extends ConfigableCmd implements IScmTextCmd<Void>
{
	private String changeId;
	private String client;
	private String description;
	private String status;
	private List<P4ChangeDescription.P4DescribeFile> files;
	private List<String> jobs;

	/**
	 * The status parameter comes last but is assigned like the others; files and jobs may be null,
	 * in which case their spec sections are omitted.
	 */
	public P4ChangeDashICmd(String changeId, String client, String description, List<P4ChangeDescription.P4DescribeFile> files, List<String> jobs,
			String status)
	{
		super();
		this.changeId = changeId;
		this.client = client;
		this.description = description;
		this.files = files;
		this.jobs = jobs;
		this.status = status;
	}

	@Override
	public File getWorkingDirectory()
	{
		return null;
	}

	@Override
	public List<String> getCommand()
	{
		// Only the exact string "submitted" drops the -c option; null, "pending" or anything else
		// runs in the named client's context.
		if( "submitted".equals(status) )
		{
			return Arrays.asList(p4exe, "change", "-i", "-f");
		}
		else
		{
			return Arrays.asList(p4exe, "-c", client, "change", "-i", "-f");
		}
	}

	@Override
	public Map<String, String> getEnvironment()
	{
		// The executable path and environment come from ConfigableCmd fields.
		return p4env;
	}

	@Override
	public void handleStdOut( ITypedInputStream<String> stdout ) throws IOException, ScmCommunicationException
	{
	}

	@Override
	public void handleStdErr( ITypedInputStream<String> stderr ) throws IOException, ScmCommunicationException
	{
		ScmCmds.throwIfNotEmpty(stderr);
	}

	@Override
	public void handleStdIn( ITypedOutputStream<String> stdin ) throws IOException, ScmCommunicationException
	{
		// Each write emits one spec line. Field names end in a colon, and their values follow on
		// the same line after a tab.
		stdin.write("Change:\t" + changeId);
		if( "submitted".equals(status) )
		{
			stdin.write("Client:\t" + client);
			stdin.write("Status:\t" + status);
		}
		stdin.write("Description:");
		// Every line of a multi-line description is indented with a tab so that it stays inside
		// the Description field.
		String[] lines = Strings.breakIntoLines(description);
		for( String line : lines )
			stdin.write("\t" + line);
		// Jobs and Files sections are written only for a pending change; a submitted change gets
		// only Change, Client, Status and Description.
		if( "pending".equals(status) )
		{
			if( jobs != null )
			{
				stdin.write("Jobs:");
				for( String job : jobs )
					stdin.write("\t" + job);
			}
			if( files != null )
			{
				stdin.write("Files:");
				for( P4ChangeDescription.P4DescribeFile file : files )
					stdin.write("\t" + file.depotFile + "\t# " + file.action);
			}
		}
	}

	@Override
	public void handleExit( int exitCode ) throws ScmCommunicationException
	{
		ScmCmds.throwIfNonZeroExitCode(exitCode);
	}

	@Override
	public Void result()
	{
		return null;
	}
}
