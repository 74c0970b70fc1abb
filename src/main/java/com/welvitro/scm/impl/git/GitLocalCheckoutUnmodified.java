package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A controlled file without local changes. Its base is the file in the last commit that touched
 * it.
 */
public class GitLocalCheckoutUnmodified implements IScmLocalCheckout {
    private final GitClientConfiguration clientConfig;
    private final GitVersion base;
    private final File path;

    GitLocalCheckoutUnmodified(GitClientConfiguration clientConfig, GitVersion base, File path) {
        this.clientConfig = clientConfig;
        this.base = base;
        this.path = path;
    }

    public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
        return base;
    }

    public IScmClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
        return base.getDepotPath();
    }

    public File getLocalPath() {
        return path;
    }

    public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }

    public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
        return IScmCommitInfo.State.CONTROLLED;
    }

    public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
        return false;
    }

    public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        return ScmUtils.getFileContent(path, maxContentSize, monitor);
    }
}
