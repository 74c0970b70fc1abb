package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads values from the Windows registry through the "reg query" command. Off Windows every
 * answer is null.
 */
public final class WindowsRegistry
{
	/**
	 * A value row of "reg query": indented name, type and data, separated by four spaces.
	 */
	private static final Pattern VALUE_ROW = Pattern.compile("^\\s+(.*?)\\s{4}REG_\\w+\\s{4}(.*)$");

	private WindowsRegistry()
	{
	}

	/**
	 * @param key a key such as "HKLM\Software\Microsoft\SourceSafe"
	 * @return the data of the named value, or null when it is absent or the OS is not Windows
	 */
	public static String getString(String key, String valueName, IProgressMonitor monitor)
	{
		List<Pair<String, String>> values = query(monitor, key, "/v", valueName);
		return values == null || values.isEmpty() ? null : values.get(0).getB();
	}

	/**
	 * @return the name and data of each value of the key, or null on failure or when the OS is
	 *         not Windows
	 */
	@Deprecated
	public static List<Pair<String, String>> getKeyValuePairs(String key, IProgressMonitor monitor)
	{
		return query(monitor, key);
	}

	private static List<Pair<String, String>> query(IProgressMonitor monitor, String... args)
	{
		if (!SystemUtils.IS_OS_WINDOWS)
		{
			return null;
		}
		final List<String> command = new ArrayList<String>(Arrays.asList("query"));
		command.addAll(Arrays.asList(args));
		final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
		ICommandLineText reg = new ICommandLineText() {
			public String getExe()
			{
				return "reg";
			}

			public List<String> getArgs()
			{
				return command;
			}

			public File getWorkingDirectory()
			{
				return null;
			}

			public Map<String, String> getAdditionalEnvironmentVariables()
			{
				return null;
			}

			public String getStdin()
			{
				return null;
			}

			public Charset getIOCharset()
			{
				return null;
			}

			public void processStderr(String[] stderr)
			{
				// an absent key or value is reported here and by the exit code
			}

			public void processStdout(String[] stdout, IProgressMonitor monitor)
			{
				for (String line : stdout)
				{
					Matcher row = VALUE_ROW.matcher(line);
					if (row.matches())
					{
						values.add(new Pair<String, String>(row.group(1), row.group(2)));
					}
				}
			}
		};
		try
		{
			return CommandLine.executeCommandLine(reg, monitor) == 0 ? values : null;
		}
		catch (ScmCommunicationException e)
		{
			ScmUtils.getLog().debug("Registry query failed: " + command, e);
			return null;
		}
	}
}
