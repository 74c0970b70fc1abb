/*
 * Compares pairs of file specs with `p4 -G -x - diff2 -qt`. The specs are not put on the command
 * line but written to the process's stdin, one per line. Each record parsed from stdout becomes
 * one P4Diff2: the plain keys fill the left side and the keys ending in 2 fill the right side.
 * result returns the list built in handleStdOut, which is null until that runs.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4Diff2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4Diff2Cmd extends ConfigableCmd implements IScmStreamCmd<List<P4Diff2>> {

	private String[] args;
	private List<P4Diff2> diffs;

	public P4Diff2Cmd(String... args) { 
		this.args = args;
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
		return Arrays.asList(p4exe, "-G", "-x", "-", "diff2", "-qt");
	}

	@Override
	public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
		// The default parse throws on any "error" record, so one failing pair fails the whole
		// command.
		List<Map<String,String>> output = new P4DashGParser().parse(stdout);
		diffs = Lists.newArrayList();
		for (Map<String,String> e : output) {
			P4Diff2 diff2 = new P4Diff2();
			// Keys absent from a record leave the matching field null.
			diff2.status = e.get("status");
			diff2.leftFile = e.get("depotFile");
			diff2.leftRevision = e.get("rev");
			diff2.leftType = e.get("type");
			diff2.rightFile = e.get("depotFile2");
			diff2.rightRevision = e.get("rev2");
			diff2.rightType = e.get("type2");
			diffs.add(diff2);
		}
	}

	@Override
	public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
		ScmCmds.throwIfNotEmpty(stderr);
	}

	@Override
	public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
		PrintStream wrap = new PrintStream(stdin);
		for (String arg : args) {
			wrap.println(arg);
		}
		// Flushing pushes the buffered lines through to the process; the stream itself is not
		// closed here.
		wrap.flush();
	}

	@Override
	public void handleExit(int exitCode) throws ScmCommunicationException {
		ScmCmds.throwIfNonZeroExitCode(exitCode);
	}

	@Override
	public List<P4Diff2> result() throws ScmCommunicationException {
		return diffs;
	}

}
