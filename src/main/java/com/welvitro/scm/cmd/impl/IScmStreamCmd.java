package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface defines what basically corresponds to a call to {@link Runtime#exec(String[])}.
 * It allows a fully customizable handling of the SCM executable's input and output as raw byte streams.
 * 
 * <p>Instances are run through a {@link ScmCmdRunner}, which uses {@link #getWorkingDirectory()},
 * {@link #getEnvironment()} and {@link #getCommand()} to start the SCM process and then passes
 * the process streams to the handling methods.
 * 
 * <p>Not all handling methods are guaranteed to fire for every SCM command, and the order in
 * which they are invoked is not guaranteed either.
 *  
 * @param <R> the type of the command's result
 */
public interface IScmStreamCmd<R> extends IScmCmd<R>
{

	/**
	 * Handles normal stdout output of the SCM executable process.
	 * @param stdout
	 * @throws IOException
	 * @throws ScmCommunicationException
	 */
	void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException;
	
	/**
	 * Handles stderr output of the SCM executable process.
	 * @param stderr
	 * @throws IOException
	 * @throws ScmCommunicationException
	 */
	void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException;

	/**
	 * Invoked to handle writing to stdin.
	 * @param stdin
	 * @throws IOException
	 * @throws ScmCommunicationException
	 */
	void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException;
}
