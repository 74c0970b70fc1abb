package com.welvitro.scm.impl.mercurial;

import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.impl.common.CommandLineBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs <code>hg diff</code> with the user's arguments, in the current directory, with the
 * <code>hg</code> found on the PATH. Any stderr output fails the command.
 */
public class MercurialCommandDiff extends CommandLineBase {

	private final List<String> diffArgs;

	public MercurialCommandDiff(IScmClientConfiguration clientConfig, List<String> diffArgs) {
		super(clientConfig);
		this.diffArgs = diffArgs;
	}

	public String getExe() {
		return "hg";
	}

	public List<String> getArgs() {
		// Asks for 10000 context lines, as the git diff does, so a file of up to about that
		// length is shown whole. A -U among the user arguments comes later and wins.
		List<String> args = new ArrayList<String>();
		args.add("diff");
		args.add("--unified");
		args.add("10000");
		if (diffArgs != null) {
			args.addAll(diffArgs);
		}
		return args;
	}
}
