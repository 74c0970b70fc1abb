/*
 * Sends the caller's trigger text unchanged on standard input to "triggers -i", then passes the
 * output chunks to assertNoErrors with a failure message.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class PerforceCommandTriggers extends PerforceCommandBase {
	private final String triggerText;

	public PerforceCommandTriggers(PerforceClientConfiguration config, String triggerText) {
		super(config);
		this.triggerText = triggerText;
	}

	@Override
	public List<String> getCommandArguments() {
		return Arrays.asList("-i");
	}

	@Override
	public String getCommand() {
		return "triggers";
	}

	@Override
	public String getStdin() {
		// Unlike the other form commands here, no header is added, so triggerText must already be
		// the whole form.
		return triggerText;
	}

	@Override
	protected void processChunks(List<CommandChunk> chunks,
			IProgressMonitor monitor) throws ScmCommunicationException, IOException
	{
		assertNoErrors(chunks, "Could not edit triggers");
	}

}
