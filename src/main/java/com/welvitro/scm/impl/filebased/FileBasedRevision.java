/*
 * Describes one revision of a FileBasedPath and doubles as its own commit info, so getCommitInfo
 * returns this. Apart from the version string and the content, the commit fields are fixed values.
 * Content is pulled from the path's configuration into a temporary file and read back from it.
 */
package com.welvitro.scm.impl.filebased;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.IScmServerPath;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class FileBasedRevision implements IScmFileRevision, IScmCommitInfo
{

	private FileBasedPath path;
	private String revision;

	public FileBasedRevision(FileBasedPath path, String revision)
	{
		this.path = path;
		this.revision = revision;
	}

	public IScmServerPath getServerPath()
	{
		return path;
	}

	public File getLocalPath()
	{
		return path.getLocalPath();
	}

	public String getVersion()
	{
		return revision;
	}

	public String getFullyQualifiedVersion()
	{
		return revision;
	}

	public boolean isLocalVersion()
	{
		return false;
	}

	public IScmCommitInfo getCommitInfo(IProgressMonitor progress)
	{
		return this;
	}

	public int getState()
	{		
		return 2;
		
	}

	
	public String getAuthor()
	{
		return "unknown";
	}

	public Date getDate()
	{
		// Two hours before the current time: 2*60*60*1000 = 7,200,000 ms is subtracted from now,
		// recomputed on each call.
		return new Date(new Date().getTime() - (2 * 60 * 60 * 1000));
	}

	public String getComment()
	{
		return "";
	}

	public Integer getAtomicTransactionId()
	{
		return 0;
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		monitor.beginTask("Getting content of file-based revision", 100);

		byte[] content = null;

		try
		{
			// The configuration writes the revision's content into this file, and it is then read
			// back with maxContentSize as the limit. The finally block deletes the file whether or
			// not either step fails.
			File tempFile = File.createTempFile("scmdata", null);

			try
			{
				// 60 of the 100 ticks go to fetching the content and the remaining 40 to reading
				// the file.
				path.getClientConfig().getLastSynchedContent(
						path.getLocalPath(), revision, tempFile,
						new SubProgressMonitor(monitor, 60));
				content = Streams.readFile(tempFile, maxContentSize,
						new SubProgressMonitor(monitor, 40));
			}
			finally
			{
				tempFile.delete();
			}
		}
		catch (IOException e)
		{
			// Failures creating or reading the temp file reach callers as
			// ScmCommunicationException.
			throw new ScmCommunicationException(e);

		}
		monitor.done();
        
		return content;

	}
	
	

}
