/*
 * Represents one file of a file-based configuration and holds the FileSpec that the configuration
 * fills in. Its state is fetched lazily from the configuration the first time it is needed. That
 * state decides whether getHistory offers one FileBasedRevision or none. The synched version comes
 * from the configuration, looked up by local path.
 */
package com.welvitro.scm.impl.filebased;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.impl.common.ScmFileRevisionLocal;
import com.welvitro.scm.impl.common.ScmLocalServerFile;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class FileBasedPath extends ScmLocalServerFile {

	public FileBasedPath(FileBasedConfiguration clientConfig, FileBasedConfiguration.FileSpec spec)
	{
		super(clientConfig, spec.file);
		this.spec = spec;
	}
	
	FileBasedConfiguration getClientConfig()
	{
		return (FileBasedConfiguration) getClientConfiguration();
	}
	
	public List<? extends IScmFileRevision> getHistory(String headRevision,
			int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Only states 2, 8, 16 and 32 yield a history: a single revision labelled with the
		// caller's headRevision. Any other state gives an empty list.
		switch (getState()) {
		case 2:
		case 8:
		case 16:
		case 32:
			return Collections.singletonList(new FileBasedRevision(this, headRevision));
		default:
			return Collections.emptyList();
		}
	}

	public IScmFileRevision getLocalRevision(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return new ScmFileRevisionLocal(this, getState());
	}

	/**
	 * Get the last synched version of this file.
	 * @throws ScmCommunicationException
	 */
	public String getSynchedVersion(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return getClientConfig().getLastSynchedRevision(getLocalPath());
	}

	public boolean isCheckedOut(IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		return checkedOut;
	}

	private boolean checkedOut = false;

	private FileBasedConfiguration.FileSpec spec;
	
	// Return an updated state. If the state isn't set yet, query the file's current state.
	private int getState() throws ScmCommunicationException
	{
		// Zero means the state is not yet known. updateFileInfo writes into the shared spec, so
		// later calls reuse the stored state without querying again.
		if (spec.state == 0)
			getClientConfig().updateFileInfo(spec, new NullProgressMonitor());
		return spec.state;
	}

}
