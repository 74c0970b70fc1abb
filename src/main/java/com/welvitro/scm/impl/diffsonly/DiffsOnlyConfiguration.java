package com.welvitro.scm.impl.diffsonly;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base of the client configurations of the diffs-only systems. Their one job is the command line
 * that prints the diff the user asks for; there are no changelists, checkouts or versions to
 * look up.
 */
public abstract class DiffsOnlyConfiguration implements IScmClientConfiguration {

	/**
	 * @param userArgs the arguments the user gave for the system's diff command
	 * @return the command line whose standard output is the diff
	 */
	public abstract ICommandLine getDiffsCommandLine(List<String> userArgs);

	public String getDisplayableConfiguration() {
		return getScmSystem().getName();
	}

	public String getUserName() {
		return SystemUtils.USER_NAME;
	}

	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) {
		return null;
	}

	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) {
		return null;
	}

	public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) {
		return null;
	}

	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) {
		return null;
	}

	public IScmVersion getVersion(Tuple<String> spec, IProgressMonitor monitor) {
		return null;
	}

	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist changelist) {
		return new ScmConnectionParameters();
	}

	public void logStatus(IProgressMonitor monitor) {
	}
}
