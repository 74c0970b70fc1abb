/*
 * Follows the same flow as P4FstatCmd and differs only in passing the -Or flag to fstat. Specs are
 * written to stdin one per line, and the `p4 -G -x - fstat -Or` output is parsed into maps by
 * P4DashGParser. result converts those maps with P4CmdUtil.parseFstat after handleStdOut has
 * stored them. Stderr and the exit code go to the ScmCmds checks.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4Fstat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class P4FstatIntegCmd extends ConfigableCmd implements IScmStreamCmd<List<P4Fstat>> {

	private final Collection<Pair<String, String>> specs;
	private List<Map<String, String>> maps;

	public P4FstatIntegCmd(Collection<Pair<String, String>> specs) {
		this.specs = specs;
	}

	@Override
	public File getWorkingDirectory() {
		return null;
	}

	@Override
	public Map<String, String> getEnvironment() {
		return p4env;
	}

	@Override
	public List<String> getCommand() {
		return Arrays.asList(p4exe, "-G", "-x", "-", "fstat", "-Or");
	}

	@Override
	public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
		// A parsed "error" record throws here, so no maps are stored for result.
		this.maps = new P4DashGParser().parse(stdout);
	}

	@Override
	public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
		ScmCmds.throwIfNotEmpty(stderr);
	}

	@Override
	public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
		PrintStream wrap = new PrintStream(stdin);
		for (Pair<String, String> spec : specs) {
			// A null B writes the A part alone; otherwise A and B are joined with no separator.
			if (spec.getB() == null) {
				wrap.println(spec.getA());
			} else {
				wrap.println(spec.getA() + spec.getB());
			}
		}
		wrap.flush();
	}

	@Override
	public void handleExit(int exitCode) throws ScmCommunicationException {
		ScmCmds.throwIfNonZeroExitCode(exitCode);
	}

	@Override
	public List<P4Fstat> result() throws ScmCommunicationException {
		return P4CmdUtil.parseFstat(maps);
	}
}
