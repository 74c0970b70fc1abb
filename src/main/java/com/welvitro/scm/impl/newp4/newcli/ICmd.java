package com.welvitro.scm.impl.newp4.newcli;

import com.welvitro.scm.cmd.ICmdProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * A command run by an {@link ICmdRunner}: what to start, and handlers for the streams and the
 * exit code of the process. The three stream handlers run at the same time.
 */
public interface ICmd {

	/**
	 * Returns the directory to run in, or null for the runner's default.
	 */
	File getWorkingDirectory();

	/**
	 * Returns the variables added over the inherited environment.
	 */
	Map<String, String> getEnvironment();

	/**
	 * Returns the command to run, the executable first.
	 */
	List<String> getCommand();

	/**
	 * Invoked right after the process has started, with a handle that can end it early.
	 */
	void setProcess(ICmdProcess process);

	void handleStdOut(InputStream stdout) throws IOException, CmdException;

	void handleStdErr(InputStream stderr) throws IOException, CmdException;

	void handleStdIn(OutputStream stdin) throws IOException, CmdException;

	void handleExit(int exitCode) throws CmdException;
}
