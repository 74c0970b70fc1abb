/*
 * Base class for CMVC command lines. It holds the configuration, the executable path and an
 * argument list that subclasses fill. It supplies no stdin, charset, working directory or extra
 * environment, and it treats any stderr output as failure.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class CmvcCommandBase implements IScmCommandLine
{
	private CmvcClientConfiguration clientConfig;
	private String exe;
	/**
	 * Returned by getArgs itself, so callers of getArgs see and share later additions.
	 */
	private ArrayList<String> args;

	public CmvcCommandBase(CmvcClientConfiguration config, String exe)
	{
		this.clientConfig = config;
		this.exe = exe;
		this.args = new ArrayList<String>();
	}

	public CmvcClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	public String getStdin()
	{
		return null;
	}

	public Charset getIOCharset()
	{
		return null;
	}

	public File getWorkingDirectory()
	{
		return null;
	}

	public String getExe()
	{
		return exe;
	}

	public Map<String, String> getAdditionalEnvironmentVariables()
	{
		return null;
	}

	public List<String> getArgs()
	{
		return args;
	}

	/**
	 * Appends in the given order after any arguments already present.
	 */
	public void addArgs(List<String> args)
	{
		this.args.addAll(args);
	}

	public void processStderr(String[] stderr) throws IOException, ScmCommunicationException
	{
		// Any stderr line, even a warning, fails the command; the lines are joined with CRLF into
		// the exception message, and an empty array passes.
		if (stderr.length > 0)
		{
			throw new ScmCommunicationException(StringUtils.join(stderr, "\r\n"));
		}
	}
}
