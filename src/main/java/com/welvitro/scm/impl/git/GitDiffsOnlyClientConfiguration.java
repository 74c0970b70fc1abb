/*
 * Singleton client configuration for Git in diffs-only mode; it points back to the Git system
 * singleton and builds the diff command line.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.diffsonly.DiffsOnlyConfiguration;

import java.util.List;

public class GitDiffsOnlyClientConfiguration extends DiffsOnlyConfiguration {
	
    public static final GitDiffsOnlyClientConfiguration INSTANCE = new GitDiffsOnlyClientConfiguration();

    private GitDiffsOnlyClientConfiguration() {
        // Do nothing.
    }

    public IScmSystem getScmSystem() {
        return GitDiffsOnlySystem.INSTANCE;
    }
	
	@Override
	public ICommandLine getDiffsCommandLine(List<String> userArgs) {
		// Each call builds a new command object tied to this configuration and to the caller's
		// argument list.
		return new GitCommandDiff(this, userArgs);
	}
}
