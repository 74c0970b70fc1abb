/*
 * Builds an "add" command that opens the given files for addition in one changelist. The arguments
 * are "-c", the changelist id, then one path per file. Output chunks go to assertNoErrors with a
 * failure message.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class PerforceCommandAdd extends PerforceCommandBase
{
	private final String changelistId;
	private final File[] files;

	public PerforceCommandAdd(PerforceClientConfiguration clientConfig, String changelistId, File... files) {
		super(clientConfig);
		this.changelistId = changelistId;
		this.files = files;
	}

	/**
	 * The id sits right after "-c" so it is read as that flag's value. With no files, only these
	 * two entries are returned.
	 */
	public List<String> getCommandArguments() {
		ArrayList<String> args = new ArrayList<String>();
		args.add("-c");
		args.add(changelistId);
		for (File file : files) {
			args.add(file.getPath());
		}
		return args;
	}

	public String getCommand() {
		return "add";
	}

	protected void processChunks(List<CommandChunk> chunks,
			IProgressMonitor monitor) throws ScmCommunicationException, IOException {
		assertNoErrors(chunks, "Could not add files");
	}

}
