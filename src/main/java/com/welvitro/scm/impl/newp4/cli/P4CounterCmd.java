/*
 * Runs `p4 -G counter <name>` and reduces its output to one string. Stdout is parsed by
 * P4DashGParser and the first record is kept in map. result then picks a field from that record
 * according to its "code" entry. The executable and environment come from the inherited p4exe and
 * p4env, and nothing is written to stdin.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4CounterCmd extends ConfigableCmd implements IScmStreamCmd<String> {
	private String name;
	private Map<String, String> map;
	public P4CounterCmd(String name) {
		this.name = name;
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
		return Arrays.asList(p4exe, "-G", "counter", name);
	}

	@Override
	public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
		// Records after the first are dropped. result reads this field, so handleStdOut has to run
		// before it.
		this.map = SmartBearUtils.getFirstObject(new P4DashGParser().parse(stdout));
	}

	@Override
	public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
		ScmCmds.throwIfNotEmpty(stderr);
	}

	@Override
	public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
	}

	@Override
	public void handleExit(int exitCode) throws ScmCommunicationException {
		ScmCmds.throwIfNonZeroExitCode(exitCode);
	}

	@Override
	public String result() throws ScmCommunicationException {
		// A "stat" record carries the counter in "value" and an "info" record carries it in
		// "data". Any other code, including a missing one, becomes an exception whose message
		// holds the whole map.
		if ("stat".equals(this.map.get("code"))) {
			return this.map.get("value");
		} else if ("info".equals(this.map.get("code"))) {
			return this.map.get("data");
		} else {
			throw new ScmCommunicationException("Unexpected value returned from `p4 counter`" + this.map);
		}
	}
	

}
