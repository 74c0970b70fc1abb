/*
 * Adapts one rlog revision record of a member to both the file-revision and commit-info
 * interfaces, so getCommitInfo returns the object itself. Version, fully qualified version and
 * author come from the rlog record. Everything else is fixed: no local path, state 2, a new Date
 * created at the time of each call, a placeholder comment and transaction id 0. getContent fetches
 * the revision's bytes through MksCommandViewRevision, using the member's client configuration,
 * its local path and this revision number.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.IScmServerPath;

import java.io.File;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

class MksRevision implements IScmFileRevision, IScmCommitInfo
{
	public MksRevision(MksMember member, MksCommandRLog.ResultRevision revision)
	{
		this.member = member;
		this.rlogRevision = revision;
	}

	public IScmServerPath getServerPath()
	{
		return member;
	}

	public File getLocalPath()
	{
		return null;
	}

	public String getVersion()
	{
		return rlogRevision.revision;
	}

	public String getFullyQualifiedVersion()
	{
		return rlogRevision.revision;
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
		return rlogRevision.author;
	}

	public Date getDate()
	{
		return new Date();
	}

	public String getComment()
	{
		return "(revision description unavailable)";
	}

	public Integer getAtomicTransactionId()
	{
		return 0;
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("Getting content ov revision", 100);
		// The whole parent task is handed to a sub-monitor, so progress reported by the helper
		// fills this task's 100 units.
		byte[] content = MksCommandViewRevision.getContentByLocalFile(member.getClient(), member.getLocalPath(), getVersion(),
				maxContentSize, new SubProgressMonitor(monitor, 100));
		monitor.done();
		return content;
	}

	private final MksMember member;
	private final MksCommandRLog.ResultRevision rlogRevision;
}
