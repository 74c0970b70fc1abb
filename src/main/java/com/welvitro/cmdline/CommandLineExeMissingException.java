package com.welvitro.cmdline;

/**
 * The executable of a command line could not be found.
 */
public class CommandLineExeMissingException extends ScmCommunicationException
{
	private static final long serialVersionUID = 1L;

	private final String exe;

	public CommandLineExeMissingException(String exe, String message)
	{
		super(message);
		this.exe = exe;
	}

	public String getExe()
	{
		return exe;
	}
}
