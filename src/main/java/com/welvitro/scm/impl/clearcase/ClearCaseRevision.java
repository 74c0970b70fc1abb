/*
 * Wraps one ClearCase version of a file that is not checked out as a repository revision,
 * answering path queries from the owning ClearCaseFile and commit info and content from the
 * ClearCaseScmVersion.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.IScmServerPath;

import java.io.File;

import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;

public class ClearCaseRevision implements IScmFileRevision {
	private final ClearCaseFile localCheckout;
	private final ClearCaseScmVersion scmVersion;

	public ClearCaseRevision(ClearCaseFile localCheckout, ClearCaseScmVersion scmVersion) {
		// Validate.isTrue throws IllegalArgumentException for a checked-out version;
		// getScmFileRevisions routes those to the local revision instead.
		Validate.isTrue(!ClearCaseUtils.isCheckedOut(scmVersion.getVersion()));
		this.localCheckout = localCheckout;
		this.scmVersion = scmVersion;
	}
	
	public IScmServerPath getServerPath() {
		return localCheckout;
	}

	public File getLocalPath() {
		return localCheckout.getLocalPath();
	}

	/**
	 * The fully qualified and the plain version are the same string here.
	 */
	public String getFullyQualifiedVersion() {
		return scmVersion.getVersion();
	}

	public String getVersion() {
		return scmVersion.getVersion();
	}

	public boolean isLocalVersion() {
		return false;
	}

	public synchronized IScmCommitInfo getCommitInfo(IProgressMonitor progress) throws ScmCommunicationException {
		return scmVersion.getCommitInfo(progress);
	}
	
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		return scmVersion.getContent(maxContentSize, monitor);
	}
}
