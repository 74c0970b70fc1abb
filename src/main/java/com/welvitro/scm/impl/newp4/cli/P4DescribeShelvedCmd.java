/*
 * Follows the same flow as P4DescribeCmd, except that -S is passed ahead of the id. `p4 -G
 * describe -S <id>` is run, stdout is parsed into maps, the first map is stored, and result
 * converts it with P4ChangeDescription.fromMap. result depends on handleStdOut having set map.
 * Stdin gets nothing, and stderr and the exit code go to the ScmCmds checks.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4ChangeDescription;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4DescribeShelvedCmd extends ConfigableCmd implements IScmStreamCmd<P4ChangeDescription> {
	private String id;
	private Map<String, String> map;


	public P4DescribeShelvedCmd(String id) {
		this.id = id;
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
		return Arrays.asList(p4exe, "-G", "describe", "-S", id);
	}

	@Override
	public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
		// Only the first record is kept; a parsed "error" record throws before anything is stored.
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
	public P4ChangeDescription result() throws ScmCommunicationException {
		return P4ChangeDescription.fromMap(this.map);
	}
}
