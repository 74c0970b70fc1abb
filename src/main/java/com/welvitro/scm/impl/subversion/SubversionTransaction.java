/*
 * Presents an svn transaction, identified by its id, as a pending changelist. The changed files
 * are found by running an svnlook changed command for that id through the shared client
 * configuration, and each relative path becomes one local checkout that refers back to this
 * transaction. Commit info and configuration are fixed at construction.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SubversionTransaction implements IScmChangelist {
	private static final Log log = LogFactory.getLog(SubversionTransaction.class);
	private final SubversionTriggerClientConfiguration clientConfig;
	private final String transactionId;
	private final IScmCommitInfo commitInfo;

	SubversionTransaction(SubversionTriggerClientConfiguration clientConfig, String transactionId, IScmCommitInfo commitInfo) {
		this.clientConfig = clientConfig;
		this.transactionId = transactionId;
		this.commitInfo = commitInfo;
	}

	@Override
	public SubversionTriggerClientConfiguration getClientConfiguration() { return clientConfig; }

	@Override
	public IScmCommitInfo getCommitInfo() {
		return commitInfo;
	}

	@Override
    public String getId() {
		return transactionId;
	}

	@Override
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
		log.debug("loading list of changed files for: " + this.transactionId);
		SvnlookChangedCommand svnLookChanged = new SvnlookChangedCommand(clientConfig, this.transactionId);
		CommandLine.executeCommandLine(svnLookChanged, new NullProgressMonitor(), 0L);
		List<String> relativePaths = svnLookChanged.getRelativePaths();

		log.info("num paths: " + relativePaths.size());

		List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>(relativePaths.size());
		for (String relativePath : relativePaths) {
			checkouts.add(new SubversionTransactionLocalCheckout(this, relativePath));
		}
		return checkouts;
	}

	@Override
	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public boolean isAtomic() {
		return true;
	}

	@Override
	public boolean isPending() {
		return true;
	}

	@Override
	public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {
		// No exception means OK in our world
	}

	@Override
	public int compareTo(Object o) {
		return ((SubversionTransaction)o).transactionId.compareTo(this.transactionId);
	}

	@Override
	public boolean equals(Object x) {
		return super.equals(x);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
