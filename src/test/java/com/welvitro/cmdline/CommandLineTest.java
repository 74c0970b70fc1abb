/*
 * Runs real shell commands through CommandLine.executeCommandLine using small ICommandLine
 * implementations. Cmd supplies the program, arguments, folder, extra environment and stdin, and
 * records stderr together with the order of callbacks. TextCmd receives stdout as lines and
 * BinaryCmd as raw bytes. The tests need /bin/sh and printf on the machine.
 */
package com.welvitro.cmdline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void runsWithStdinEnvironmentAndDirectoryAndReturnsTheExitCode() throws Exception {
		// The script prints stdin, an added variable and the folder, and then exits with 3, which
		// executeCommandLine must return.
		TextCmd cmd = new TextCmd("cat; echo \"$ADDED\"; pwd; exit 3");
		// Both "\r\n" and "\n" end a line, so stdout arrives as "one" and "two" with no carriage
		// return.
		cmd.stdin = "one\r\ntwo\n";
		cmd.env = Collections.singletonMap("ADDED", "value");
		cmd.dir = temp.getRoot();

		assertEquals(3, CommandLine.executeCommandLine(cmd, new NullProgressMonitor()));
		assertEquals(Arrays.asList("one", "two", "value", temp.getRoot().getCanonicalPath()), Arrays.asList(cmd.stdout));
		// With nothing on stderr, processStderr is never called.
		assertEquals(Arrays.asList("stdout"), cmd.calls);
	}

	@Test
	public void stderrLinesComeBeforeStdoutAndEmptyStdoutIsStillHandedOn() throws Exception {
		TextCmd cmd = new TextCmd("echo first >&2; echo second >&2");

		CommandLine.executeCommandLine(cmd, new NullProgressMonitor());

		// stderr is handed on first, and processStdout is still called with an empty array, not
		// skipped and not given null.
		assertEquals(Arrays.asList("stderr", "stdout"), cmd.calls);
		assertArrayEquals(new String[] { "first", "second" }, cmd.stderr);
		assertEquals(0, cmd.stdout.length);
	}

	@Test
	public void binaryOutputKeepsEveryByte() throws Exception {
		BinaryCmd cmd = new BinaryCmd("printf 'a\\000\\r\\n\\377'");

		CommandLine.executeCommandLine(cmd, new NullProgressMonitor());

		// Binary output is passed through without line splitting or decoding, so the NUL, the CR
		// LF pair and 0xff all survive.
		assertArrayEquals(new byte[] { 'a', 0, '\r', '\n', (byte) 0xff }, cmd.bytes);
	}

	@Test
	public void onlyAMissingExecutableIsReportedAsMissing() throws Exception {
		// A null script gives null arguments; only the program name matters here.
		TextCmd missing = new TextCmd(null);
		missing.exe = "no-such-program-here";
		try {
			CommandLine.executeCommandLine(missing, new NullProgressMonitor());
			fail();
		} catch (CommandLineExeMissingException e) {
			// The exception carries the program name as given.
			assertEquals("no-such-program-here", e.getExe());
			assertEquals("Executable not found: no-such-program-here", e.getMessage());
		}

		TextCmd badDirectory = new TextCmd("true");
		// A missing folder also fails, but as a plain ScmCommunicationException, so callers do not
		// mistake it for a missing program.
		badDirectory.dir = new File(temp.getRoot(), "absent");
		try {
			CommandLine.executeCommandLine(badDirectory, new NullProgressMonitor());
			fail();
		} catch (ScmCommunicationException e) {
			assertFalse(e instanceof CommandLineExeMissingException);
		}
	}

	/**
	 * Runs a shell script and records the output it is handed, and in which order.
	 */
	private static class Cmd implements ICommandLine {
		/**
		 * Defaults to the shell; the missing-program test replaces it.
		 */
		String exe = "/bin/sh";
		final List<String> args;
		File dir;
		Map<String, String> env;
		String stdin;
		/**
		 * Each callback appends its name, which lets tests check both which calls happened and
		 * their order.
		 */
		final List<String> calls = new ArrayList<String>();
		String[] stderr;

		Cmd(String script) {
			// The shell runs the script via "-c"; a null script gives null arguments.
			args = script == null ? null : Arrays.asList("-c", script);
		}

		public String getExe() {
			return exe;
		}

		public List<String> getArgs() {
			return args;
		}

		public File getWorkingDirectory() {
			return dir;
		}

		public Map<String, String> getAdditionalEnvironmentVariables() {
			return env;
		}

		public String getStdin() {
			return stdin;
		}

		public Charset getIOCharset() {
			return null;
		}

		public void processStderr(String[] lines) {
			calls.add("stderr");
			stderr = lines;
		}
	}

	private static class TextCmd extends Cmd implements ICommandLineText {
		String[] stdout;

		TextCmd(String script) {
			super(script);
		}

		public void processStdout(String[] lines, IProgressMonitor monitor) {
			calls.add("stdout");
			stdout = lines;
		}
	}

	private static class BinaryCmd extends Cmd implements ICommandLineBinary {
		byte[] bytes;

		BinaryCmd(String script) {
			super(script);
		}

		public void processStdout(byte[] stdout, IProgressMonitor monitor) {
			bytes = stdout;
		}
	}
}
