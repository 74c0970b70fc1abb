package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Represents a Git command which returns the username on the repository.
 */

class GitCommandUsername extends GitCommand implements ICommandLineText {
	private String username;

	GitCommandUsername(File gitExe, File gitWorkingDir) {
		super(gitExe, gitWorkingDir);
	}

	@Override
	public void processStdout(String[] stdout, IProgressMonitor monitor)
			throws IOException, ScmCommunicationException {
		// Only the first configured user name is used
		username = 0 < stdout.length ? stdout[0] : null;
	}
	
	@Override
	public List<String> getArgs() {
		// --get-all prints every configured user.name value, one per line.
		List<String> args = super.getArgs();
		args.add("config");
		args.add("--get-all");
		args.add("user.name");
		return args;
	}

	/**
	 * Null when git printed nothing, for example if user.name is unset, or before processStdout
	 * has run.
	 */
	String getResult() {
		return username;
	}
}
