/*
 * Holds one Surround changelist: its id, description, date, author, pending flag and the file
 * paths parsed for it. It serves both as the changelist and as its own commit info, always
 * reporting CONTROLLED state and no atomic transaction. Its paths fall into two disjoint groups.
 * Paths without a version, or being added, become local checkouts, and the rest become versions at
 * their recorded version. Both groups skip paths whose action maps to UNKNOWN, and both use the
 * working directory info from the client configuration to find local files.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.CompareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;

public class SurroundChangelist implements IScmChangelist, IScmCommitInfo {
    private final SurroundClientConfiguration clientConfig;
    private final String id;
    private final String description;
    private final Date date;
    /**
     * Only stored and read back; nothing in this class acts on it.
     */
    private boolean pending = false;
    private String author;
    /**
     * Filled by addPath during parsing and read-only to callers through getPaths.
     */
    private final List<SurroundChangelistPath> paths = new ArrayList<SurroundChangelistPath>();

    public SurroundChangelist(SurroundClientConfiguration clientConfig, String id, String description, Date date) {
        this.clientConfig = clientConfig;
        this.id = id;
        this.description = description;
        this.date = date;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public SurroundClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isAtomic() {
        // Reported as non-atomic, and getAtomicTransactionId matches this by returning null.
        return false;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    @Override
    public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {
        ScmUtils.verifyChangelistAuthor(this, user);
    }

    @Override
    public int compareTo(Object o) {
        // Orders by id through CompareUtils; an argument of any other type throws
        // ClassCastException.
        return CompareUtils.compareObjects(getId(), ((SurroundChangelist) o).getId());
    }

    @Override
    public Integer getAtomicTransactionId() {
        return null;
    }

    public IScmCommitInfo getCommitInfo() {
        // The commit info is this object itself, so author, comment and date come from the fields
        // here.
        return this;
    }

    @Override
    public String getAuthor() {
        // Null unless setAuthor was called, and the parser calls it only when a username is found.
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public String getComment() {
        return description;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public State getState() {
        return State.CONTROLLED;
    }

    public void addPath(SurroundChangelistPath path) {
        paths.add(path);
    }

    public List<SurroundChangelistPath> getPaths() {
        return Collections.unmodifiableList(paths);
    }

    @Override
    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
        // Fetched once before the loop and reused for every path.
        SurroundWorkDirInfo wdi = clientConfig.getWorkingDir(monitor);
        List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>(paths.size());
        for (SurroundChangelistPath path : paths) {
            // A path lands either here or in getVersions, never both, since the two loops test
            // opposite results of isCheckout.
            if (isCheckout(path)) {
                final State state = path.getState();
                if (state == State.UNKNOWN) {
                    ScmUtils.getLog().debug("Ignoring changelist path: " + path);
                } else {
                    final File localPath;
                    // For ADDING the path text itself becomes the local File; other states map the
                    // server path through the working directory info.
                    if (state == State.ADDING) {
                        localPath = new File(path.getPath());
                    } else {
                        final String serverPath = path.getPath();
                        localPath = wdi.getLocalPath(serverPath);
                    }
                    SurroundCheckout checkout = new SurroundCheckout(clientConfig, localPath, state);
                    if (ScmUtils.getLog().isDebugEnabled()) {
                        ScmUtils.getLog().debug("Added Surround checkout to changelist: " + checkout);
                    }
                    checkouts.add(checkout);
                }
            }
        }
        return checkouts;
    }

    /**
     * True when the version is null or empty, or the action is Add. "Check In" with no version is
     * a checkout, "Check In" at "5" is a version, and "Add" at "1" is still a checkout.
     */
    private static boolean isCheckout(final SurroundChangelistPath path) {
        return StringUtils.isEmpty(path.getVersion()) || path.getState() == State.ADDING;
    }

    @Override
    public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
        SurroundWorkDirInfo wdi = clientConfig.getWorkingDir(monitor);
        List<IScmVersion> versions = new ArrayList<IScmVersion>(paths.size());
        for (SurroundChangelistPath path : paths) {
            if (!isCheckout(path)) {
                final State state = path.getState();
                // A versioned path in DELETING state still becomes a version here.
                if (state == State.UNKNOWN) {
                    ScmUtils.getLog().debug("Ignoring changelist path: " + path);
                } else {
                    final String serverPath = path.getPath();
                    File localPath = wdi.getLocalPath(serverPath);
                    // The version string from the path line is passed as is, e.g. "7".
                    SurroundVersion version = new SurroundVersion(clientConfig, serverPath, localPath, path.getVersion());
                    if (ScmUtils.getLog().isDebugEnabled()) {
                        ScmUtils.getLog().debug("Added Surround version to changelist: " + version);
                    }
                    versions.add(version);
                }
            }
        }
        return versions;
    }
}
