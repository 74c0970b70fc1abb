package com.welvitro.scm.impl.concurrentvs;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.scm.impl.common.CommandLineBase;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs one cvs invocation with fixed arguments and keeps the stdout lines as the result, and the
 * stderr lines apart.
 */
public class CvsCommandGeneric extends CommandLineBase implements ICommandLineText
{
	public static final boolean DEBUG = false;

	private String[] args;
	private String[] result;
	private String[] errors = new String[0];
	private File workingDir;

	public CvsCommandGeneric(File workingDir, String[] args)
	{
		super(null);

		// A null argument list becomes empty, so getArgs never wraps null.
		if (args == null)
			args = new String[0];

		this.args = args;
		this.workingDir = workingDir;
	}

	public String getExe()
	{
		return "cvs";
	}


	public List<String> getArgs()
	{
		return Arrays.asList(args);
	}

	public Map<String, String> getAdditionalEnvironmentVariables()
	{
		return null;
	}

	public File getWorkingDirectory()
	{
		return workingDir;
	}

	/**
	 * Null until processStdout has run for this command.
	 */
	public String[] getResult() {
		return result;
	}

	public String getStdin()
	{
		return null;
	}

	private void printLines(PrintStream out, String[] lines)
	{
		for (int i = 0; i < lines.length; i++)
		{
			out.println(lines[i]);
		}
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor)
	{
		result = stdout;
	}

	public void processStderr(String[] stderr)
	{
		errors = stderr;
	}

	/** The stderr lines, where cvs writes its messages; empty when there were none. */
	public String[] getErrors()
	{
		return errors;
	}

}
