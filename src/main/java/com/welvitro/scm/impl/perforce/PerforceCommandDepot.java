/*
 * Creates a local depot by running "depot -i" with a form on standard input, so no editor is
 * opened. The output chunks are then passed to assertNoErrors with a failure message.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class PerforceCommandDepot extends PerforceCommandBase {
	private final String name;

	public PerforceCommandDepot(PerforceClientConfiguration config, String name) {
		super(config);
		this.name = name;
	}

	@Override
	public List<String> getCommandArguments() {
		return Arrays.asList("-i");
	}

	@Override
	public String getCommand() {
		return "depot";
	}

	@Override
	public String getStdin() {
		return "Depot: " + name + "\n" +
		"Type: local\n" +
		"Map: " + name + "/...\n";
	}

	@Override
	protected void processChunks(List<CommandChunk> chunks,
			IProgressMonitor monitor) throws ScmCommunicationException, IOException
	{
		assertNoErrors(chunks, "Could not create depot");
	}
}
