package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

final class GitCommandRevList extends GitCommand implements ICommandLineText {
	private static final Log LOG = LogFactory.getLog(GitCommandRevList.class);

	private String initialCommitHash;

	public GitCommandRevList(File gitExe, File gitWorkingDir) {
		super(gitExe, gitWorkingDir);
	}

	@Override
	public List<String> getArgs() {
		// With --reverse the oldest commit is listed first. With --parents, any commit that has
		// parents is followed by their hashes, so only a root commit's line is a bare hash.
		return Arrays.asList("rev-list", "--parents", "HEAD", "--reverse");
	}

	@Override
	public void processStdout(String[] a_saStdout, IProgressMonitor monitor)
			throws IOException, ScmCommunicationException {
		if( 0 < a_saStdout.length ) {
			// A 40-character line is a bare SHA-1 hex hash with no parents listed.
			if( 40 == a_saStdout[0].length() ) { // Verify output line is a commit hash
				initialCommitHash = a_saStdout[0];
			} else {
				// The result stays null in this case.
				LOG.error("Expected output of length 40, was " + a_saStdout[0].length());
			}
		}
	}

	/**
	 * Get the hash of the initial commit.
	 * 
	 * @return the initial commit hash, or <code>null</code> if none was found
	 */
	public String getResult() {
		return this.initialCommitHash;
	}
}
