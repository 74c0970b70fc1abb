/*
 * Submits a protections form through "protect -i", built from the given permission lines. The
 * output chunks are then passed to assertNoErrors with a failure message.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class PerforceCommandProtect extends PerforceCommandBase
{
	private final String[] permissionLines;

	public PerforceCommandProtect(PerforceClientConfiguration config, String[] permissionLines) {
		super(config);
		this.permissionLines = permissionLines;
	}

	@Override
	public List<String> getCommandArguments() {
		return Arrays.asList("-i");
	}

	@Override
	public String getCommand() {
		return "protect";
	}

	@Override
	public String getStdin()
	{
		// Every entry ends up indented by three spaces: the first by the literal prefix, the rest
		// by the join separator. So {"x","y"} gives "Protections:", "   x", "   y".
		return "Protections:\n" +
		"   " + StringUtils.join(permissionLines,  "\n   ");
	}

	@Override
	protected void processChunks(List<CommandChunk> chunks,
			IProgressMonitor monitor) throws ScmCommunicationException, IOException
	{
		assertNoErrors(chunks, "Could not set up protections");
	}
}
