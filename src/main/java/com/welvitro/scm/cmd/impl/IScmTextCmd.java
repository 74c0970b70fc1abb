package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;

/**
 * This interface defines what basically corresponds to a call to {@link Runtime#exec(String[])}.
 * It allows a customizable, line based handling of the SCM executable's input and output.
 * 
 * <p>Instances are run through a {@link ScmCmdRunner}, which uses {@link #getWorkingDirectory()},
 * {@link #getEnvironment()} and {@link #getCommand()} to start the SCM process and then passes
 * line based views of the process streams to the handling methods.
 * 
 * <p>Not all handling methods are guaranteed to fire for every SCM command, and the order in
 * which they are invoked is not guaranteed either.
 *  
 * @param <R> the type of the command's result
 */
public interface IScmTextCmd<R> extends IScmCmd<R>
{

	/**
	 * Handles normal stdout output of the SCM executable process.
	 * @param stdout
	 * @throws IOException
	 * @throws ScmCommunicationException
	 */
	void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException;
	
	/**
	 * Handles stderr output of the SCM executable process.
	 * @param stderr
	 * @throws IOException
	 * @throws ScmCommunicationException
	 */
	void handleStdErr(ITypedInputStream<String> stderr) throws IOException, ScmCommunicationException;

	/**
	 * Invoked to handle writing to stdin. Note that the stream passed in here is "Writer" based
	 * instead of the "Reader" versions passed in to the {@link #handleStdOut(ITypedInputStream)} and
	 * {@link #handleStdErr(ITypedInputStream)}.
	 * @param stdin
	 * @throws IOException
	 * @throws ScmCommunicationException
	 */
	void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException;
}
