/*
 * Represents one side of a diff by its path and blob hash, with the commit info fixed when the
 * object is built. getContent reads the blob with git show through the client's stream runner and
 * passes the size limit to ScmUtils.copy. A hash of forty zeros reads the file under the checkout
 * instead. The history holds only this version, and no local path is reported.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.func.UnsafeLambda;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class GitDiffVersion implements IScmVersion {
    protected GitClientConfiguration clientConfig;
    protected String path;
    protected String contentSHA1;
    protected IScmCommitInfo info;

    protected GitDiffVersion(GitClientConfiguration clientConfig, String path, String contentSHA1,
                             IScmCommitInfo info) {
        this.clientConfig = clientConfig;
        this.path = path;
        this.contentSHA1 = contentSHA1;
        this.info = info;
    }

    public IScmClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    public String getDepotPath() {
        return path;
    }

    public String getVersion() {
        return contentSHA1;
    }

    public String getFullyQualifiedVersion() {
        return getVersion();
    }

    public File getLocalPath() {
        return null;
    }

    public boolean isLocalVersion() {
        return false;
    }

    public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
        return info;
    }

    public byte[] getContent(final int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        // The callback writes into this buffer, which is returned after runStreamCmd returns.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // an all-zero hash means the content is only in the working tree
        if (contentSHA1.matches("0{40}")) {
            // The depot path is resolved against the checkout directory: checkout /repo with
            // src/A.java gives /repo/src/A.java.
            return ScmUtils.getFileContent(new File(clientConfig.checkout, path), maxContentSize, monitor);
        }

        clientConfig.runStreamCmd(new GitShowCmd(contentSHA1, new UnsafeLambda<Void, InputStream, IOException>() {
            public Void f(InputStream arg) throws IOException {
                ScmUtils.copy(arg, baos, maxContentSize);
                return null;
            }
        }));

        return baos.toByteArray();
    }

    public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
        // No earlier versions are looked up, so the history always has exactly one element.
        return Collections.<IScmVersion>singletonList(this);
    }
}
