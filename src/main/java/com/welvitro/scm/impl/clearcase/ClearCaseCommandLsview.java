package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs "cleartool lsview -cview" and keeps the view tag and host name parsed from the first output
 * line.
 */
public class ClearCaseCommandLsview extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private File path;

	private String hostName;
	private String currentView;

	public ClearCaseCommandLsview(ClearCaseClientConfiguration config, File path)
	{
		super(config);

		List args = super.getArgs();

		args.add("lsview");
		args.add("-cview");

		this.path = path;
	}

	public File getWorkingDirectory()
	{
		if (path == null)
			return null;
		
		// A directory is used as is and a file is replaced by its parent. A null path gives a null
		// working directory.
		return path.isDirectory() ? path : path.getParentFile();
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (stdout.length == 0)
			return;

		// Only the first line is read. Its first whitespace-separated token becomes the view and
		// its second is taken as a storage path; a leading "*" marks an active view.
		String[] tokens = StringUtils.removeStart(stdout[0].trim(), "*").trim().split("\\s+");
		if (tokens.length > 0)
			currentView = tokens[0];

		if (tokens.length > 1)
		{
			tokens = getPathNodes(tokens[1]);
			// A leading "net" node is skipped, so "/net/srv/views" yields host "srv". Otherwise
			// the first node is the host.
			if (tokens.length > 0)
				if (!tokens[0].equals("net")) // not a UNC path by the spec, but ...
					hostName = tokens[0];
				else if (tokens.length > 1)
					hostName = tokens[1];
		}
	}
	
	private String[] getPathNodes(String path)
	{
		// Outer slashes and backslashes are stripped, and runs of separators collapse, so
		// "\\\\srv\\v" gives ["srv", "v"] with no empty nodes.
		return StringUtils.strip(path, "\\\\/").split("[\\\\/]++");
	}

	public String getCurrentView()
	{
		return currentView;
	}
	
	public String getHost()
	{
		return hostName;
	}
}
