/*
 * Runs an external command described by an ICmd and blocks until it exits. run builds a
 * ProcessBuilder from the command, starts it, and hands the command a way to destroy the process.
 * It then feeds stdin and reads stdout and stderr on three executor tasks at once. Only after all
 * three tasks finish does it wait for the exit code and pass it to handleExit. Failures from the
 * tasks are rethrown as IOException or CmdException.
 */
package com.welvitro.scm.impl.newp4.newcli;

import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Orchestrates calling into external commands and interacting via streams and flow-control to them
 */
public class CommandRunner implements ICmdRunner {

	/**
	 * Runs the three stream tasks of each command; the public constructor uses a cached pool,
	 * which starts threads as they are needed.
	 */
	private ExecutorService exec;
	private File workingDir;

	public CommandRunner(File defaultWorkingDir) {
		this(Executors.newCachedThreadPool(), defaultWorkingDir);
	}

	
	/* package */CommandRunner(ExecutorService exec, File defaultWorkingDir) {
		this.exec = exec;
		this.workingDir = defaultWorkingDir;
	}

	@Override
	public void run(ICmd cmd) throws IOException, CmdException {
		ProcessBuilder builder = buildProcess(cmd);

		Process p;
		try {		
			p = builder.start();
		} catch(IOException ioe) {
			String message = ioe.getMessage();
			// The executable name is the first entry of the command list.
			String exe = builder.command().get(0);
			// A missing executable is recognised by the message ending in "<exe>:not found", or by
			// the JDK's error 2 while the working directory exists. Every other start failure is
			// rethrown unchanged.
			File dir = builder.directory();
			if (message != null && (message.endsWith(exe + ":not found")
					|| (message.contains("error=2,") && (dir == null || dir.isDirectory())))) {
				throw new ExeNotFoundException(exe, message, ioe);
			}

			throw ioe;
		}
		// Lets the command destroy the running process through this callback.
		cmd.setProcess(p::destroy);

		List<Future<?>> ioFutures = Lists.newArrayList();
		ioFutures.add( exec.submit(wrapStdInStream(cmd, p.getOutputStream())) );
		ioFutures.add( exec.submit(wrapStdOutStream(cmd, p.getInputStream())) );
		ioFutures.add( exec.submit(wrapStdErrStream(cmd, p.getErrorStream())) );
		
		// All stream handlers finish before the exit code is read, so handleExit runs only after
		// the command has handled all of its streams.
		waitForIOCompletion(ioFutures);
		
		try {
			int exitCode = p.waitFor();
			cmd.handleExit(exitCode);
		} catch (InterruptedException ie) {
			throw new CmdException("Interrupted while waiting for exit code", ie);
		}
	}

	protected void waitForIOCompletion(List<Future<?>> ioFutures) throws IOException, CmdException {
		try {
			// unpack the futures to rethrow any exceptions
			for (Future<?> f : ioFutures) {
				// Futures are read in stdin, stdout, stderr order, and the first failing one ends
				// the wait with its cause.
				f.get();
			}
		} catch (ExecutionException ee) {
			if (ee.getCause() instanceof IOException) {
				throw (IOException) ee.getCause();
			} else if (ee.getCause() instanceof CmdException) {
				throw (CmdException) ee.getCause();
			} else {
				// Causes other than IOException and CmdException, such as runtime exceptions from
				// a handler, are wrapped in a CmdException.
				throw new CmdException("Error while processing output", ee.getCause());
			}
		} catch (InterruptedException ie) {
			throw new CmdException("Interrupted while processing output", ie);
		}
	}

	protected Callable<Void> wrapStdInStream(final ICmd cmd, OutputStream stream) {
		return new StreamHandler<OutputStream>(stream) {
			@Override
			protected void run(OutputStream stream) throws Exception {
				cmd.handleStdIn(stream);
			}
		};
	}

	protected Callable<Void> wrapStdOutStream(final ICmd cmd, InputStream stream) {
		return new StreamHandler<InputStream>(stream) {

			@Override
			public void run(InputStream stream) throws Exception {
				cmd.handleStdOut(stream);
				// suck any remaining data afterwards so the process
				// doesn't get stuck blocked by a full stream buffer
				IOUtils.copy(stream, new NullOutputStream());
			}
		};
	}

	protected Callable<Void> wrapStdErrStream(final ICmd cmd, InputStream stream) {
		return new StreamHandler<InputStream>(stream) {

			@Override
			public void run(InputStream stream) throws Exception {
				cmd.handleStdErr(stream);
				// suck any remaining data afterwards so the process
				// doesn't get stuck blocked by a full stream buffer
				IOUtils.copy(stream, new NullOutputStream());
			}
		};
	}

	protected ProcessBuilder buildProcess(ICmd cmd) {
		ProcessBuilder builder = new ProcessBuilder();
		builder.command(cmd.getCommand());

		File cwd = cmd.getWorkingDirectory();
		// A working directory supplied by the command overrides the runner's default.
		builder.directory(cwd == null ? workingDir : cwd);
		// ProcessBuilder starts from this process's environment, so the command's entries are
		// added to it and replace any entries with the same name.
		builder.environment().putAll( cmd.getEnvironment() );
		return builder;
	}

	private static abstract class StreamHandler<S extends Closeable> implements Callable<Void> {
		private S stream;

		public StreamHandler(S stream) {
			this.stream = stream;
		}

		/**
		 * The stream is closed once run returns or throws; for stdin, this close is what signals
		 * end of input to the process. Close failures are ignored so they cannot hide the
		 * handler's own result.
		 */
		public Void call() throws Exception {
			try {
				run(this.stream);
				return null;
			} finally {
				try {
					this.stream.close();
				} catch (IOException ioe) {
					// ignore
				}
			}
		}

		protected abstract void run(S stream) throws Exception;
	}

}
