/*
 * Runs real programs through ScmCmdRunner. EchoCmd supplies the command and an empty environment,
 * writes "hello" to the program's stdin, reads one line of stdout as its result, and keeps the
 * process the runner hands it.
 */
package com.welvitro.scm.cmd.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.scm.impl.newp4.newcli.CommandRunner;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ScmCmdRunnerTest {

	/**
	 * One runner per test instance, over a CommandRunner built with null.
	 */
	private final ScmCmdRunner runner = new ScmCmdRunner(new CommandRunner(null));

	@Test
	public void theCommandGetsItsProcessAndItsInputReachesTheProgram() throws Exception {
		EchoCmd cmd = new EchoCmd("/bin/sh", "-c", "cat");

		// cat returns its input, so the result equals what handleStdIn wrote.
		assertEquals("hello", runner.run(cmd));
		// The runner must hand the command its process through setProcess.
		assertNotNull(cmd.process);
	}

	@Test
	public void aMissingExecutableIsReportedAsMissing() throws Exception {
		try {
			// A program that cannot be started surfaces as CommandLineExeMissingException carrying
			// its name.
			runner.run(new EchoCmd("no-such-program-here"));
			fail();
		} catch (CommandLineExeMissingException e) {
			assertEquals("no-such-program-here", e.getExe());
		}
	}

	/**
	 * Writes "hello" to the program and returns the first line it prints.
	 */
	private static class EchoCmd implements IScmTextCmd<String> {
		final List<String> command;
		ICmdProcess process;
		String line;

		EchoCmd(String... command) {
			this.command = Arrays.asList(command);
		}

		public File getWorkingDirectory() {
			return null;
		}

		public Map<String, String> getEnvironment() {
			return Collections.emptyMap();
		}

		public List<String> getCommand() {
			return command;
		}

		public void setProcess(ICmdProcess process) {
			this.process = process;
		}

		public void handleStdOut(ITypedInputStream<String> stdout) throws java.io.IOException {
			// Reads a single item, so the result is the first line the program prints.
			line = stdout.read();
		}

		public void handleStdErr(ITypedInputStream<String> stderr) {
		}

		public void handleStdIn(ITypedOutputStream<String> stdin) throws java.io.IOException {
			stdin.write("hello");
		}

		public void handleExit(int exitCode) {
		}

		public String result() {
			return line;
		}
	}
}
