/*
 * Runs rlog for one member from the local file's parent directory and parses the output into
 * per-file header records and per-revision records. The constructor fixes recursion, the revision
 * range, the revision count and an optional changed-working filter, and the four factory methods
 * preset the common combinations. getArgs turns these settings into arguments, including output
 * formats that print "||"-separated lines tagged h or r. processStdout parses those lines back
 * into ResultFile and ResultRevision objects in output order, logging and skipping anything
 * malformed.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

class MksCommandRLog extends MksCommand implements IScmCommandLineText
{
	public abstract static class ResultBase
	{
		public String serverPath;
	}

	public static class ResultFile extends ResultBase
	{
		public File localPath;		
		public String headRevision;
		public String workingRevision;
		public boolean isText;
	}

	public static class ResultRevision extends ResultBase
	{
		public String revision;
		public String state;
		public String date;
		public String author;
	}

	public MksCommandRLog(MksClientConfiguration clientConfig, File localPath, boolean recursive, String latestRevision, int numRevisions, boolean onlyChanged)
	{
		super(clientConfig);

		// The command runs in the parent directory and names only the last path element as the
		// member.
		workingDirectory = localPath.getParentFile();
		member = localPath.getName();
		this.recursive = recursive;
		this.latestRevision = latestRevision;
		this.numRevisions = numRevisions;

		if (onlyChanged)
			filters.add("changed:working");
	}

	public static MksCommandRLog createModifiedFileScanner(MksClientConfiguration clientConfig, File localPath)
	{
		// A revision count of 0 makes getArgs pass --noFormat, so this scan yields only header
		// records, one per changed file.
		return new MksCommandRLog(clientConfig, localPath, true /* recursive */, null, 0 /* numRevisions */, true /* onlyChanged */);
	}

	public static MksCommandRLog createSingleRevisionScanner(MksClientConfiguration clientConfig, File localPath, String revision)
	{
		return new MksCommandRLog(clientConfig, localPath, false /* recursive */, revision, 1 /* numRevisions */, false /* onlyChanged */);
	}

	public static MksCommandRLog createSingleFileScanner(MksClientConfiguration clientConfig, File localPath)
	{
		return new MksCommandRLog(clientConfig, localPath, false /* recursive */, null, 0 /* numRevisions */, false /* onlyChanged */);
	}

	public static MksCommandRLog createHistoryScanner(MksClientConfiguration clientConfig, File localPath, String revision, int numRevisions)
	{
		return new MksCommandRLog(clientConfig, localPath, false /* recursive */, revision, numRevisions, false /* onlyChanged */);
	}

	public ResultBase[] getResults()
	{
		return (ResultBase[])results.toArray(new ResultBase[results.size()]);
	}
	
	public File getWorkingDirectory()
	{
		return workingDirectory;
	}

	public List<String> getArgs()
	{
		List args = new ArrayList();
		args.add("rlog");

		if (recursive)
			args.add("--recurse");
		else
			args.add("--norecurse");

		Iterator iterFilter = filters.iterator();
		while (iterFilter.hasNext())
		{
			String filter = (String)iterFilter.next();
			args.add("--filter=" + filter);
		}

		// The range is added only when a revision is given and the count is positive. A count of 1
		// with revision 1.4 gives --range=1.4, and any larger count gives --range=-1.4; the count
		// itself is never passed.
		if (latestRevision != null && numRevisions > 0)
		{
			if (numRevisions == 1)
				args.add("--range=" + latestRevision);
			else if (numRevisions > 1)
				args.add("--range=-" + latestRevision);
		}

		// Only a count of exactly 0 suppresses revision lines; any other value, including a
		// negative one, requests revisionFormat.
		if (numRevisions == 0)
			args.add("--noFormat");
		else
			args.add("--format=" + revisionFormat);

		args.add("--quiet");
		args.add("--noTrailerFormat");
		args.add("--headerFormat=" + headerFormat);

		args.add(member);

		return args;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
	{
		for (int k = 0; k < stdout.length; k++)
		{
			String line = stdout[k];

			// Every accepted line starts with a tag character followed by "||", and must be at
			// least four characters long, so "h||x" passes this check.
			if (line.length() < 4 || line.charAt(1) != '|' || line.charAt(2) != '|')
			{
				ScmUtils.getLog().warn("Unexpected output from " + getExe() + " rlog: " + line);
				continue;
			}

			// The tag becomes parts[0]. Adjacent separators are treated as one, so an empty field
			// shrinks the count below six and the line is logged and skipped below.
			String[] parts = StringUtils.splitByWholeSeparator(line, "||");

			if (line.charAt(0) == 'h')
			{
				if (parts.length != 6)
				{
					ScmUtils.getLog().warn("Unexpected output from " + getExe() + " rlog: " + line);
					continue;
				}

				ResultFile result = new ResultFile();
				results.add(result);
				result.serverPath = parts[1];
				result.localPath = new File(parts[2]);
				result.headRevision = parts[3];
				result.workingRevision = parts[4];
				// True only when the last field parses to 1.
				result.isText = NumberUtils.parseInteger(parts[5], 0) == 1;
			}
			else if (line.charAt(0) == 'r')
			{
				if (parts.length != 6)
				{
					ScmUtils.getLog().warn("Unexpected output from " + getExe() + " rlog: " + line);
					continue;
				}

				ResultRevision result = new ResultRevision();
				results.add(result);
				result.serverPath = parts[1];
				result.revision = parts[2];
				result.state = parts[3];
				result.date = parts[4];
				result.author = parts[5];
			}
			else
				ScmUtils.getLog().warn("Unexpected output from " + getExe() + " rlog: " + line);
		}

	}

	private final File workingDirectory;
	private final String member;
	private final boolean recursive;
	private final String latestRevision;
	private final int numRevisions;

	private final ArrayList filters = new ArrayList();
	/**
	 * Results accumulate across processStdout calls and are never cleared; getResults copies them
	 * into a new array each time.
	 */
	private final ArrayList results = new ArrayList();

	/**
	 * The leading tag letters and the "||" separators here must stay in step with the checks in
	 * processStdout.
	 */
	protected static String headerFormat = "h||{membername}||{workingfile}||{headrev}||{workingrev}||{format}\n";
	protected static String revisionFormat = "r||{membername}||{revision}||{state}||{date}||{author}\n";
}
