/*
 * Creates or updates a group by running "group -i" with a form on standard input that holds the
 * group name and its users. The output chunks are then passed to assertNoErrors with a failure
 * message.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class PerforceCommandGroup extends PerforceCommandBase
{
	private final String name;
	private final String[] users;

	public PerforceCommandGroup(PerforceClientConfiguration config, String name, String[] users) {
		super(config);
		this.name = name;
		this.users = users;
	}

	@Override
	public List<String> getCommandArguments() {
		return Arrays.asList("-i");
	}

	@Override
	public String getCommand() {
		return "group";
	}

	@Override
	public String getStdin()
	{
		// Users are joined with a newline plus three spaces, so {"a","b"} gives "Users: a"
		// followed by an indented line "b". An empty array leaves the Users line blank.
		return "Group: " + name + "\n" +
		"Users: " + StringUtils.join(users,  "\n   ");
	}

	@Override
	protected void processChunks(List<CommandChunk> chunks,
			IProgressMonitor monitor) throws ScmCommunicationException, IOException
	{
		assertNoErrors(chunks, "Could not create group");
	}
}
