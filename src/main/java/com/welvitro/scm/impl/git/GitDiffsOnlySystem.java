/*
 * Singleton that describes Git as a diffs-only source control system. It reports fixed name, token
 * and vendor strings, and always hands out the one shared Git client configuration.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.diffsonly.DiffsOnlySystem;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class GitDiffsOnlySystem extends DiffsOnlySystem {

    public static final String TOKEN = "git";
    public static final GitDiffsOnlySystem INSTANCE = new GitDiffsOnlySystem();

    private GitDiffsOnlySystem() {
        // Do nothing.
    }

    public String getName() {
        return "Git";
    }

    public String getToken() {
        return TOKEN;
    }

    public Set<String> getTokenAliases() {
        // The only alias is the token itself, so "git" is the sole name in the set. The set
        // returned by Collections.singleton is immutable.
        return Collections.singleton(TOKEN);
    }

    public String getVendorName() {
        return "Open Source";
    }

    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException {
        // The options, prompt and monitor arguments are ignored. Every call returns the same
        // shared configuration and throws nothing.
        return GitDiffsOnlyClientConfiguration.INSTANCE;
    }
}
