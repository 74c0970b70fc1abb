package com.welvitro.scm.impl.git;

import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.impl.common.ScmLocalCheckoutFile;

import java.io.File;

/**
 * A controlled file without local changes. Its base is the file in the last commit that touched
 * it.
 */
public class GitLocalCheckoutUnmodified extends ScmLocalCheckoutFile {
    GitLocalCheckoutUnmodified(GitClientConfiguration clientConfig, GitVersion base, File path) {
        super(clientConfig, path, base.getDepotPath(), null, IScmCommitInfo.State.CONTROLLED, false, base);
    }
}
