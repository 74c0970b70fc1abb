package com.welvitro.cmdline;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs an {@link ICommandLine} as an external process and hands its output to the command.
 */
public final class CommandLine
{
	private static final Log LOG = LogFactory.getLog(CommandLine.class);

	/**
	 * Serves stdin and stderr while the calling thread reads stdout, so no pipe can fill up and
	 * stall the process.
	 */
	private static final ExecutorService PIPES = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "command line pipe");
		thread.setDaemon(true);
		return thread;
	});

	private CommandLine()
	{
	}

	/**
	 * Runs the program and waits for it. Stderr lines, if any, go to
	 * {@link ICommandLine#processStderr} first; then the standard output goes to processStdout
	 * as lines or bytes, once, even when empty.
	 *
	 * @return the exit code, which is not checked here
	 * @throws CommandLineExeMissingException if the executable cannot be found
	 * @throws ScmCommunicationException if running or reading the process fails, or a callback
	 *         throws
	 */
	public static int executeCommandLine(final ICommandLine cmd, IProgressMonitor monitor) throws ScmCommunicationException
	{
		List<String> command = new ArrayList<String>();
		command.add(cmd.getExe());
		List<String> args = cmd.getArgs();
		if (args != null)
		{
			command.addAll(args);
		}
		String commandText = StringUtils.join(command, ' ');
		monitor.beginTask(commandText, IProgressMonitor.UNKNOWN);
		try
		{
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.directory(cmd.getWorkingDirectory());
			Map<String, String> variables = cmd.getAdditionalEnvironmentVariables();
			if (variables != null)
			{
				builder.environment().putAll(variables);
			}
			final Charset charset = cmd.getIOCharset() == null ? Charset.defaultCharset() : cmd.getIOCharset();
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Running " + commandText + " in " + builder.directory() + " with added environment " + variables);
			}

			final Process process;
			try
			{
				process = builder.start();
			}
			catch (IOException e)
			{
				// The JDK reports a missing file as error 2, as it does for a missing directory.
				String message = e.getMessage();
				if (message != null && message.contains("error=2,")
						&& (builder.directory() == null || builder.directory().isDirectory()))
				{
					throw new CommandLineExeMissingException(cmd.getExe(), "Executable not found: " + cmd.getExe());
				}
				throw new ScmCommunicationException("Cannot run " + commandText + ": " + message, e);
			}

			final String stdin = cmd.getStdin();
			Future<Void> input = PIPES.submit(new Callable<Void>() {
				public Void call()
				{
					// A program may exit without reading its input; the broken pipe is no failure.
					try (OutputStream out = process.getOutputStream())
					{
						if (stdin != null)
						{
							out.write(stdin.getBytes(charset));
						}
					}
					catch (IOException e)
					{
						LOG.debug("Standard input not fully written to " + cmd.getExe(), e);
					}
					return null;
				}
			});
			Future<byte[]> error = PIPES.submit(new Callable<byte[]>() {
				public byte[] call() throws IOException
				{
					return readAll(process.getErrorStream());
				}
			});
			byte[] stdout = readAll(process.getInputStream());
			byte[] stderr = error.get();
			input.get();
			int exitCode = process.waitFor();
			LOG.debug("Exit code " + exitCode + " from " + commandText);

			if (stderr.length > 0)
			{
				cmd.processStderr(toLines(stderr, charset));
			}
			if (cmd instanceof ICommandLineBinary)
			{
				((ICommandLineBinary) cmd).processStdout(stdout, monitor);
			}
			else if (cmd instanceof ICommandLineText)
			{
				((ICommandLineText) cmd).processStdout(toLines(stdout, charset), monitor);
			}
			return exitCode;
		}
		catch (IOException e)
		{
			throw new ScmCommunicationException("Error running " + commandText + ": " + e.getMessage(), e);
		}
		catch (ExecutionException e)
		{
			throw new ScmCommunicationException("Error running " + commandText + ": " + e.getCause().getMessage(), e.getCause());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new ScmCommunicationException("Interrupted while running " + commandText, e);
		}
		finally
		{
			monitor.done();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try
		{
			return IOUtils.toByteArray(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Splits text at "\n", "\r\n" or "\r"; the terminators are dropped, and a final terminator
	 * starts no empty line.
	 */
	private static String[] toLines(byte[] bytes, Charset charset) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), charset));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			lines.add(line);
		}
		return lines.toArray(new String[lines.size()]);
	}
}
