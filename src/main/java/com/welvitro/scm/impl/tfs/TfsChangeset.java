/*
 * Wraps one committed TfsChange as a changelist tied to the client configuration it was read with.
 * The ID and commit info come straight from the change, and versions are resolved by the change
 * using this configuration. A changeset always reports itself as atomic and not pending, and it
 * places no restriction on which user may access it.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TfsChangeset implements IScmChangelist {

	@Override
	public IScmClientConfiguration getClientConfiguration() {
		return this.clientConfig;
	}

	@Override
	public IScmCommitInfo getCommitInfo() {
		return this.change;
	}

	@Override
	public String getId() {
		return this.change.getVersion();
	}

	@Override
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
		// The change queries server properties for each of its items with this configuration,
		// fails if any lookup returns nothing, and leaves directories out of the result.
		return change.getVersions(clientConfig, monitor);
	}

	@Override
	public boolean isAtomic() {
		return true;
	}

	@Override
	public boolean isPending() {
		return false;
	}

	@Override
	public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {
		// no restrictions from changeset
	}

	@Override
	public int compareTo(Object o) {
		// Ids are changeset numbers and compare as numbers. Comparing with anything other than a
		// TfsChangeset throws ClassCastException.
		return Integer.compare(Integer.parseInt(this.getId()), Integer.parseInt(((TfsChangeset)o).getId()));
	}

	public TfsChangeset(TfsClientConfiguration clientConfig, TfsChange change) {
		super();
		this.clientConfig = clientConfig;
		this.change = change;
	}

	private final TfsClientConfiguration clientConfig;
	private final TfsChange change;
}
