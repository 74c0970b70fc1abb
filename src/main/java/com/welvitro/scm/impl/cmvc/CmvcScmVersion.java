/*
 * Represents one file version in a CMVC release. Commit info is built from the fields alone.
 * Content comes from running the File extract command. History is fetched once per instance with
 * the File view command and then cut so it starts at this version.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CmvcScmVersion implements IScmVersion
{
	private final CmvcClientConfiguration clientConfig;
	private final String release;
	private final String relativePath;
	private final String version;
	private final Date date;
	private final String author;
	/**
	 * Comment is the only field a caller can change after construction; getCommitInfo reports
	 * whatever it holds at the time.
	 */
	private String comment;
	/**
	 * Null until the first getHistory call fills it.
	 */
	private List<IScmVersion> history;

	/**
	 * IScmVersion for file version.
	 *
	 * @param clientConfig The CMVC connection configuration.
	 * @param release      The Release name.
	 * @param relativePath The file path relative to the Release.
	 * @param version      The file version; for instance, "1.2".
	 * @param date         The date.
	 * @param author       The author.
	 */
	public CmvcScmVersion(CmvcClientConfiguration clientConfig, String release, String relativePath, String version, Date date,
			String author)
	{
		this.clientConfig = clientConfig;
		this.release = release;
		this.relativePath = relativePath;
		this.version = version;
		this.date = date;
		this.author = author;
	}

	/**
	 * IScmVersion for file version without date or author information.
	 *
	 * @param clientConfig The CMVC connection configuration.
	 * @param release      The Release name.
	 * @param relativePath The file path relative to the Release.
	 * @param version      The file version; for instance, "1.2".
	 */
	public CmvcScmVersion(CmvcClientConfiguration clientConfig, String release, String relativePath, String version)
	{
		// Without a known date, the time of construction is used.
		this(clientConfig, release, relativePath, version, new Date(), null);
	}

	public CmvcClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	public String getRelease()
	{
		return release;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException
	{
		// No server call is made, and the state is always CONTROLLED.
		ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();
		commitInfo.setState(IScmCommitInfo.State.CONTROLLED);
		commitInfo.setDate(date);
		commitInfo.setAuthor(author);
		commitInfo.setComment(comment);
		return commitInfo;
	}

	public byte[] getContent(final int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("Retrieving version content from CMVC", 100);
		CmvcCommandFileExtract command = new CmvcCommandFileExtract(clientConfig, relativePath, version, release, maxContentSize);
		// The whole 100 units of work are passed to the sub-monitor for the extract;
		// maxContentSize goes to the command unchanged.
		CommandLine.executeCommandLine(command, new SubProgressMonitor(monitor, 100));
		monitor.done();
		return command.getOutput();
	}

	public String getDepotPath()
	{
		return relativePath;
	}

	public String getFullyQualifiedVersion()
	{
		return version;
	}

	public File getLocalPath()
	{
		return null;
	}

	public String getVersion()
	{
		return version;
	}

	public boolean isLocalVersion()
	{
		return false;
	}

	public List<IScmVersion> getHistory(final int numVersions, final IProgressMonitor monitor) throws ScmCommunicationException
	{
		// A request for zero or fewer versions returns an empty list without fetching history.
		if (numVersions < 1)
		{
			return Collections.emptyList();
		}

		final List<IScmVersion> versions = getCachedHistory(monitor);
		final int start = findRevision(version, versions);
		if (start < 0)
		{
			throw new ScmCommunicationException("Version " + version + " not found");
		}
		// When the slice would be the whole list, the cached list itself is returned.
		if (start == 0 && numVersions >= versions.size())
		{
			return versions;
		}

		// With 5 entries and this version at index 2: numVersions 2 gives end 4 (entries 2 and 3),
		// and numVersions 10 exceeds the 3 available, so end is 5. subList is a view backed by the
		// cached list.
		final int end = (numVersions > versions.size() - start) ? versions.size() : start + numVersions;
		return versions.subList(start, end);
	}

	/**
	 * Synchronized so that concurrent first calls on one instance fetch the history only once.
	 */
	private synchronized List<IScmVersion> getCachedHistory(IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (history == null)
		{
			history = CmvcCommandFileView.getHistory(clientConfig, release, relativePath, monitor);
		}
		return history;
	}

	private static int findRevision(final String startRevision, final List<IScmVersion> versions)
	{
		// A null version starts the slice at the first entry.
		if (startRevision == null)
		{
			return 0;
		}
		for (int i = 0; i < versions.size(); i++)
		{
			// Matching uses exact string equality on the fully qualified version.
			if (StringUtils.equals(startRevision, versions.get(i).getFullyQualifiedVersion()))
			{
				return i;
			}
		}
		return -1;
	}
}
