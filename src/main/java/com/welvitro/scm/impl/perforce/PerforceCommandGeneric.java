/*
 * A command with no arguments and no chunk handling whose getCommand throws
 * UnsupportedOperationException. It carries a client configuration but cannot name a command of
 * its own.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

class PerforceCommandGeneric extends PerforceCommandBase {

	public PerforceCommandGeneric(PerforceClientConfiguration clientConfig) {
		super(clientConfig);
	}

	public void processChunks(List<CommandChunk> chunks,
			IProgressMonitor monitor) throws ScmCommunicationException {
	}

	public List<String> getCommandArguments() {
		return Collections.emptyList();
	}

	public String getCommand() {
		throw new UnsupportedOperationException();
	}
}
