package com.welvitro.cmdline;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * An external program to run through {@link CommandLine#executeCommandLine}. The output goes to
 * the processStdout method of {@link ICommandLineText} or {@link ICommandLineBinary}.
 */
public interface ICommandLine
{
	/**
	 * @return the program path or name, looked up on the PATH when it has no directory
	 */
	String getExe();

	/**
	 * @return the arguments after the program, or null for none
	 */
	List<String> getArgs();

	/**
	 * @return the directory to run in, or null for the current directory
	 */
	File getWorkingDirectory() throws ScmCommunicationException;

	/**
	 * @return variables added to the inherited environment, or null for none
	 */
	Map<String, String> getAdditionalEnvironmentVariables();

	/**
	 * @return the text written to the program's standard input, or null for none
	 */
	String getStdin();

	/**
	 * @return the charset of stdin and of the text output, or null for the platform default
	 */
	Charset getIOCharset();

	/**
	 * Called with the lines the program wrote to stderr, only when it wrote any, and before the
	 * standard output is handed on.
	 */
	void processStderr(String[] stderr) throws IOException, ScmCommunicationException;
}
