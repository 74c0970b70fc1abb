/*
 * Fetches the contents of one member revision with viewrevision --expand. It runs either from a
 * local file's directory with the bare file name, or with no working directory and a server path.
 * Both static helpers build the command, run it through CommandLine.executeCommandLine under a
 * sub-monitor that takes all 100 units of the task, and return the bytes captured by
 * processStdout.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineBinary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

class MksCommandViewRevision extends MksCommand implements IScmCommandLineBinary
{
	public MksCommandViewRevision(MksClientConfiguration clientConfig, File workingDirectory, String memberName, String version, int maxContentSize)
	{
		super(clientConfig);
		this.workingDirectory = workingDirectory;
		this.memberName = memberName;
		this.version = version;
		this.maxContentSize = maxContentSize;
	}

	public static byte[] getContentByLocalFile(MksClientConfiguration clientConfig, File localFile, String version, int maxContentSize, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		monitor.beginTask("Getting content of version based on local file", 100);

		MksCommandViewRevision cmd = new MksCommandViewRevision(clientConfig, localFile.getParentFile(), localFile.getName(), version,
				maxContentSize);
		CommandLine.executeCommandLine(cmd, new SubProgressMonitor(monitor, 100));
		byte[] content = cmd.getContent();

		monitor.done();
		return content;
	}

	public static byte[] getContentByServerFile(MksClientConfiguration clientConfig, String serverFile, String version, int maxContentSize,
			IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("Getting content of version based on server file", 100);

		MksCommandViewRevision cmd = new MksCommandViewRevision(clientConfig, null, serverFile, version, maxContentSize);
		CommandLine.executeCommandLine(cmd, new SubProgressMonitor(monitor, 100));
		byte[] content = cmd.getContent();

		monitor.done();
		return content;
	}

	public byte[] getContent()
	{
		// Null until processStdout has run.
		return result;
	}

	public File getWorkingDirectory()
	{
		return workingDirectory;
	}

	public List<String> getArgs()
	{
		List args = new ArrayList();
		args.add("viewrevision");
		args.add("--quiet");
		args.add("--expand");
		// The version is appended with no space, so version 1.2 becomes -r1.2.
		args.add("-r" + version);
		args.add(memberName);
		return args;
	}

	public void processStdout(byte[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
	{
		result = stdout;
		// Output longer than the limit is cut to its first maxContentSize bytes; for example, 5000
		// bytes with a limit of 4096 keeps bytes 0 to 4095.
		if (result.length > maxContentSize)
			result = ArrayUtils.subarray(result, 0, maxContentSize);
	}

	private final File workingDirectory;
	private final String version;
	private final String memberName;
	private final int maxContentSize;
	private byte[] result;
}
