package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ICommandLineBinary;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class TfsCommandBinary extends TfsCommandBase implements ICommandLineBinary {

	public TfsCommandBinary(TfsClientConfiguration clientConfig, String command) {
		super(clientConfig, command);
	}

	public void processStdout(byte[] stdout, IProgressMonitor monitor)
			throws IOException, ScmCommunicationException {

		// With a script, the echoed command line is removed before storing. Otherwise the raw
		// bytes are kept.
		if (getScriptFile() == null) {
			this.stdout = stdout;
		}
		else {
			this.stdout = filterScriptOutput(stdout);
		}
	}

	public byte[] getOutput() {
		// Returns the stored array itself, or null before any output was processed.
		return stdout;
	}

	/**
	 * output written to stdout by the command, without the echoed script
	 * command line when a script file was used
	 */
	private byte stdout[];

}
