/*
 * Parses a command's output chunks into a PerforceSpec kept in the spec field and read through
 * getSpec. getCommand and getCommandArguments throw UnsupportedOperationException, so a usable
 * command has to override both.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class PerforceCommandSpecBase extends PerforceCommandBase
{
	protected PerforceSpec spec;

	public PerforceCommandSpecBase(PerforceClientConfiguration clientConfig) {
		super(clientConfig);
	}

	/**
	 * Returns null until processChunks has run.
	 */
	public PerforceSpec getSpec()
	{
		return spec;
	}
	
	@Override
	public void processChunks(List<CommandChunk> chunks, IProgressMonitor monitor) throws ScmCommunicationException {
		spec = new PerforceSpec(chunks, true);
	}

	public String getCommand() {
		throw new UnsupportedOperationException();
	}
	
	public List<String> getCommandArguments() {
		throw new UnsupportedOperationException();
	}
}
