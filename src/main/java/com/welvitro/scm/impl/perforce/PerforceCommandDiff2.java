/*
 * Runs "diff2" with the fixed flags "-u" and "-du1000" followed by caller-supplied arguments, and
 * does nothing with the output chunks. It also returns null for the working directory and standard
 * input and false for useSwitchS, replacing whatever PerforceCommandBase would give.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class PerforceCommandDiff2 extends PerforceCommandBase {
	final List<String> userArgs;
	
	public PerforceCommandDiff2(PerforceClientConfiguration clientConfig, List<String> clientArgs) {
		super(clientConfig);
		this.userArgs = clientArgs;
	}

	public File getRealWorkingDirectory()
	{
		return null;
	}

	public String getStdin() {
		return null;
	}
	
	protected boolean useSwitchS()
	{
		return false;
	}
	
	public List<String> getCommandArguments() {
		ArrayList<String> args = new ArrayList<String>();
		args.add("-u");
		args.add("-du1000");
		// User arguments are appended after the fixed flags, so callers pass only what is being
		// compared. A null list throws NullPointerException here.
		args.addAll(userArgs);
		return args;
	}

	public String getCommand() {
		return "diff2";
	}

	/**
	 * Empty, so no error check is made on the chunks and a failed diff raises nothing here.
	 */
	public void processChunks(List<CommandChunk> chunks,
			IProgressMonitor monitor) throws ScmCommunicationException {
	}
}
