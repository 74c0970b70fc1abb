package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds the working tree root with "git rev-parse --show-toplevel", which also holds in a linked
 * work tree. A path printed as a repository directory (".git") stands for its parent.
 */
class GitCommandRepoRoot extends GitCommand implements ICommandLineText {
	private String repoRoot;
	
	private static final String DEFAULT_REPO_DIR = ".git";
	
	GitCommandRepoRoot(File gitExe, File gitWorkingDir) {
		super(gitExe, gitWorkingDir);
	}
	
	@Override
	public List<String> getArgs() {
		return Arrays.asList("rev-parse", "--show-toplevel");
	}
	
	@Override
	public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
		if( 0 < stdout.length ) {
			String fullPath = PathUtils.convertCygwinToWindowsPath(stdout[0]);
			
				// Git prints a bare ".git" when run at the top of the working tree, so the working
				// directory itself is the root.
				if( DEFAULT_REPO_DIR.equals(fullPath) ) {
					fullPath = getWorkingDirectory().getCanonicalPath();
				}
				
			// The repository root is the parent of the ".git" directory, so strip
			// a trailing ".git" from the path.
			Pair<String, String> splitPath = PathUtils.splitParent(fullPath);
			// For example "/src/proj/.git" gives "/src/proj"; a path not ending in ".git" is kept
			// whole.
			repoRoot = DEFAULT_REPO_DIR.equals(splitPath.getB()) ? splitPath.getA() : fullPath;
		}
	}

	/**
	 * Null until processStdout has seen at least one line.
	 */
	String getResult() {
		return repoRoot;
	}

}
