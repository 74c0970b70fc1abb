package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.ICmdProcess;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What every SCM command run through a {@link ScmCmdRunner} has, whatever the form of its
 * streams.
 *
 * @param <R> the type of the command's result
 */
public interface IScmCmd<R>
{
	/**
	 * Returns the working directory where the SCM command should be run.
	 */
	File getWorkingDirectory();

	/**
	 * Returns the environment as a map. The keys and values are expected to be Stings.
	 */
	Map<String,String> getEnvironment();

	/**
	 * Returns the command that should be run, the executable first.
	 */
	List<String> getCommand();

	/**
	 * Invoked once the process has started, with a handle that can end it early.
	 */
	void setProcess(ICmdProcess process);

	/**
	 * Invoked with the exit code of the executing SCM process.
	 * @param exitCode
	 * @throws ScmCommunicationException
	 */
	void handleExit(int exitCode) throws ScmCommunicationException;

	/**
	 * Returns the result of the command (if any).
	 * @throws ScmCommunicationException if the command hasn't run, or we needed to throw an exception
	 */
	R result() throws ScmCommunicationException;
}
