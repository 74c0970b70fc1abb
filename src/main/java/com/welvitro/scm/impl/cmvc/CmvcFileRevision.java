/*
 * Represents one CMVC file version as both a file revision and its own commit record, holding the
 * server path, version string, date and author passed in by the creator. The comment starts out
 * null and is filled in later through setComment, so getComment reflects whatever was last set.
 * Content is not cached: each getContent call builds and runs a fresh CMVC extract command, using
 * the server path's client configuration, depot path and release name together with this version.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.IScmServerPath;

import java.io.File;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CmvcFileRevision implements IScmFileRevision, IScmCommitInfo
{
	/**
	 * Supplies the client configuration, depot path and release name for content extraction.
	 */
	private CmvcServerPath serverPath;
	private String version;
	private Date date;
	private String author;
	private String comment;

	protected CmvcFileRevision(CmvcServerPath serverPath, String version, Date date, String author)
	{
		this.serverPath = serverPath;
		this.version = version;
		this.date = date;
		this.author = author;
		this.comment = null;
	}

	public IScmServerPath getServerPath()
	{
		return serverPath;
	}

	public File getLocalPath()
	{
		// A CMVC revision exists only on the server, so there is no local file to report.
		return null;
	}

	public String getVersion()
	{
		return this.version;
	}

	public String getFullyQualifiedVersion()
	{
		// The plain version string is also used as the fully qualified version, which is what
		// CmvcServerPath.findRevision matches against.
		return this.version;
	}

	public boolean isLocalVersion()
    {
	    return false;
    }

	public IScmCommitInfo getCommitInfo( IProgressMonitor progress )
	{
		// Date, author and comment are already held here, so no server call or progress reporting
		// is needed.
		return this;
	}

	public int getState()
	{
		return 2;
	}

	public String getAuthor()
	{
		return this.author;
	}

	public Date getDate()
	{
		return this.date;
	}

	public String getComment()
	{
		return this.comment;
	}

	public Integer getAtomicTransactionId()
	{
		return 0;
	}

	public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		monitor.beginTask( "Retrieving version content from CMVC", 100 );
		CmvcCommandFileExtract command = new CmvcCommandFileExtract( serverPath.getClientConfig(), serverPath.getDepotPath(), this.version, serverPath.getReleaseName(),
		    maxContentSize );
		// The whole 100 units of the task go to the command's sub-monitor; if the command throws,
		// monitor.done is skipped.
		CommandLine.executeCommandLine( command, new SubProgressMonitor( monitor, 100 ) );
		byte[] result = command.getOutput();
		monitor.done();
		return result;
	}

	public String getReleaseName()
	{
		return serverPath.getReleaseName();
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

}
