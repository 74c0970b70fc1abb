/*
 * Runs "git show" with the stored hash prefix and keeps the command's whole stdout as raw bytes.
 * getResult returns those bytes once the runner has called processStdout, and null before that.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLineBinary;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

final class GitCommandShow extends GitCommand implements ICommandLineBinary {
	private final String hashPrefix;
	private byte[] fileBytes;

	GitCommandShow (File gitExe, File gitWorkingDir, String hashPrefix) {
		super(gitExe, gitWorkingDir);
		this.hashPrefix = hashPrefix;
	}

	@Override
	public List<String> getArgs() {
		return Arrays.asList("show", this.hashPrefix);
	}

	@Override
	public void processStdout(byte[] stdout, IProgressMonitor monitor)
			throws IOException, ScmCommunicationException {
		// Keeps the array reference as given, with no copying or decoding.
		this.fileBytes = stdout;
	}

	byte[] getResult() {
		return fileBytes;
	}

}
