package com.welvitro.cmdline;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A command line whose standard output is read as text lines.
 */
public interface ICommandLineText extends ICommandLine
{
	/**
	 * Called once with the lines of the standard output, without line terminators; an empty
	 * array when there was no output.
	 */
	void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException;
}
