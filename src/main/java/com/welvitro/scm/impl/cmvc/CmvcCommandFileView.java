/*
 * Lists the history of one CMVC file within one release. getHistory builds the command, runs it
 * through CommandLine and returns the list that processStdout filled, with one CmvcScmVersion for
 * each non-blank output line. The release and relative path are kept in fields so that each
 * version carries them along with its own SID, date and author.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs <code>File -view &lt;path&gt; -release &lt;release&gt; -long</code>, which lists every version
 * of a file, newest first, one line each: <code>SID|date|author</code>.
 */
class CmvcCommandFileView extends CmvcCommandBase implements IScmCommandLineText
{
	private final String release;
	private final String relativePath;
	/**
	 * Lines are appended in the order they arrive, so the newest-first order of the command output
	 * is kept.
	 */
	private final List<IScmVersion> versions = new ArrayList<IScmVersion>();

	CmvcCommandFileView(CmvcClientConfiguration config, String release, String relativePath)
	{
		super(config, config.getFileExe());
		this.release = release;
		this.relativePath = relativePath;
		addArgs(Arrays.asList("-view", relativePath, "-release", release, "-long"));
	}

	/**
	 * @return the versions of the file as CmvcScmVersions with date and author, newest first
	 */
	public static List<IScmVersion> getHistory(CmvcClientConfiguration config, String release, String relativePath, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		CmvcCommandFileView command = new CmvcCommandFileView(config, release, relativePath);
		CommandLine.executeCommandLine(command, monitor);
		return command.versions;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
	{
		for (String line : stdout)
		{
			// Blank lines are skipped; any other line must parse, or an exception ends the whole
			// read.
			if (StringUtils.isNotBlank(line))
			{
				// With a limit of three, a line with fewer fields throws, while any extra '|'
				// stays inside the author field.
				String[] fields = CmvcOutput.getFields(line, 3);
				versions.add(new CmvcScmVersion(getClientConfiguration(), release, relativePath, fields[0], CmvcOutput.parseDate(fields[1]),
						fields[2]));
			}
		}
	}
}
