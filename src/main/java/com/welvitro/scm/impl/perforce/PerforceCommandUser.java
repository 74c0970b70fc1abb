/*
 * Creates or deletes a user through the "user" command. The private constructor is reached only
 * through getCreateCommand and getDeleteCommand, which fix the Action. getCommandArguments and
 * getStdin both switch on that Action: creation passes "-i" and sends a form on standard input,
 * while deletion names the user after "-d" and sends no input. "-f" always comes first.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class PerforceCommandUser extends PerforceCommandBase
{
	/**
	 * Chooses which argument list and standard input are produced.
	 */
	private static enum Action
	{ CREATE, DELETE }

	private final Action action;
	private final String user;
	private final String email;
	private final String fullName;

	private PerforceCommandUser(PerforceClientConfiguration config, Action action, String user, String email, String fullName) {
		super(config);
		this.action = action;
		this.user = user;
		this.email = email;
		this.fullName = fullName;
	}

	@Override
	public List<String> getCommandArguments() {
		ArrayList<String> args = new ArrayList<String>();
		args.add("-f");
		switch (action)
		{
			case CREATE:
				args.add("-i");
				break;
			case DELETE:
				args.add("-d");
				args.add(user);
				break;
			default:
				throw new RuntimeException("Unknown action");
		}
		// CREATE yields ["-f","-i"]; DELETE of "bob" yields ["-f","-d","bob"].
		return args;
	}

	@Override
	public String getCommand() {
		return "user";
	}

	@Override
	public String getStdin()
	{
		final String stdin;

		switch (action)
		{
			case CREATE:
				stdin = "User: " + user + "\n" +
				"Email: " + email + "\n" +
				"FullName: " + fullName;
				break;
			case DELETE:
				// Deletion takes the user name from the arguments, so no form is sent.
				stdin = null;
				break;
			default:
				throw new RuntimeException("Unknown action");
		}
		return stdin;
	}

	@Override
	protected void processChunks(List<CommandChunk> chunks,
			IProgressMonitor monitor) throws ScmCommunicationException, IOException
	{
		// The same failure message is used for deletion.
		assertNoErrors(chunks, "Could not create user");
	}

	public static PerforceCommandUser getCreateCommand(PerforceClientConfiguration clientConfig, String user, String email, String fullName)
	{
		return new PerforceCommandUser(clientConfig, Action.CREATE, user, email, fullName);
	}

	public static PerforceCommandUser getDeleteCommand(PerforceClientConfiguration clientConfig, String user)
	{
		return new PerforceCommandUser(clientConfig, Action.DELETE, user, null, null);
	}
}
