package com.welvitro.cmdline;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A command line whose standard output is read as raw bytes.
 */
public interface ICommandLineBinary extends ICommandLine
{
	/**
	 * Called once with all bytes of the standard output; an empty array when there was none.
	 */
	void processStdout(byte[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException;
}
