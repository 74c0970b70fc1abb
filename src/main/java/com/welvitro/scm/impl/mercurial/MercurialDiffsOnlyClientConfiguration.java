/*
 * Singleton client configuration for Mercurial in diffs-only mode; it points back to the Mercurial
 * system singleton and builds the diff command line.
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.diffsonly.DiffsOnlyConfiguration;

import java.util.List;

public class MercurialDiffsOnlyClientConfiguration extends DiffsOnlyConfiguration {

    public static final MercurialDiffsOnlyClientConfiguration INSTANCE = new MercurialDiffsOnlyClientConfiguration();

    private MercurialDiffsOnlyClientConfiguration() {
        // Do nothing.
    }

    public IScmSystem getScmSystem() {
        return MercurialDiffsOnlySystem.INSTANCE;
    }

	@Override
	public ICommandLine getDiffsCommandLine(List<String> userArgs) {
		// Each call builds a new Mercurial diff command object tied to this configuration and to
		// the caller's arguments.
		return new MercurialCommandDiff(this, userArgs);
	}
}
