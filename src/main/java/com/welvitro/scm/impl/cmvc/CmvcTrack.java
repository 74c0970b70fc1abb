/*
 * Wraps a CMVC track so that it serves as both a changelist and that changelist's own commit info,
 * reading the owner, created date, abstract and release from the wrapped track. loadChanges groups
 * the track's change entries by server path and builds one multi-version change per path. The
 * deprecated getParts instead keeps one version per path and replaces it with the first entry of
 * that version's history. getLocalCheckouts maps those parts to checkouts under a root path.
 * Ordering, equality and hashing all use the track name together with the release.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * CMVC track exposed as a changelist and its commit info.
 */
public class CmvcTrack extends ScmMultiVersionChange implements IScmChangelist, IScmCommitInfo {
    /**
     * Shared with callers, and changed by loadChanges, which sets its release name before reading
     * the track's changes.
     */
    private final CmvcClientConfiguration clientConfig;
    private final CmvcTrackInternal track;

    public CmvcTrack(CmvcClientConfiguration clientConfig, CmvcTrackInternal track) {
        this.clientConfig = clientConfig;
        this.track = track;
    }

    @Override
    public CmvcClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    /**
     * The track name is the identity used by compareTo, equals, hashCode and the review title.
     */
    public String getId() {
        return track.getName();
    }

    public boolean isPending() {
        return false;
    }

/////////////////////////////////
// IScmChangelist Implementation
/////////////////////////////////

    public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {
        // Delegates to ScmUtils with this object, whose author is the track owner returned by
        // getAuthor.
        ScmUtils.verifyChangelistAuthor(this, user);
    }

    public IScmCommitInfo getCommitInfo() {
        // The track is its own commit info, so the state, author, date and comment below come
        // straight from the wrapped track.
        return this;
    }

/////////////////////////////////
// IScmCommitInfo Implementation
/////////////////////////////////

    public IScmCommitInfo.State getState() {
        return IScmCommitInfo.State.CONTROLLED;
    }

    public String getAuthor() {
        return track.getOwner();
    }

    public Date getDate() {
        return track.getCreatedDate();
    }

    public String getComment() {
        return track.getAbstract();
    }

    public Integer getAtomicTransactionId() {
        return null;
    }

    public String getReviewTitle() {
        // For example, a track named 123 with the abstract "Fix crash" gives "Defect 123: Fix
        // crash".
        return "Defect " + getId() + ": " + getComment();
    }

/////////////////////////////////
// ScmMultiVersionChange Implementation
/////////////////////////////////

    @Override
    protected List<ScmMultiVersionChange.ScmMultiVersionChangeSpec> loadChanges(IProgressMonitor monitor) throws ScmCommunicationException {
        // The whole query counts as a single unit of work, reported only after every spec is
        // built.
        monitor.beginTask("Querying track parts", 1);
        // getVersions builds the versions through the client configuration, in its current release.
        clientConfig.setReleaseName(getRelease());

        CmvcOutput.ChangeInfo[] changeInfo = track.getChanges();

        // Collects each server path's versions in the order the track lists them, e.g. (a.c,1.1),
        // (a.c,1.2), (b.c,1.5) gives a.c to [1.1, 1.2] and b.c to [1.5].
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (CmvcOutput.ChangeInfo ci : changeInfo) {
            List<String> versions = map.get(ci.serverPath);
            if (versions == null) {
                versions = new ArrayList<String>();
                map.put(ci.serverPath, versions);
            }
            versions.add(ci.version);
        }

        List<ScmMultiVersionChange.ScmMultiVersionChangeSpec> changes = new ArrayList<ScmMultiVersionChange.ScmMultiVersionChangeSpec>();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String serverPath = entry.getKey();
            List<String> versions = entry.getValue();
            // Passes the last listed version and then the first, so a.c gets 1.2 then 1.1, and a
            // path listed once gets the same version twice. The order of the specs follows HashMap
            // iteration and is not the listing order.
            changes.add(new ScmMultiVersionChange.ScmMultiVersionChangeSpec(serverPath, versions.get(versions.size() - 1), versions.get(0)));
        }

        monitor.worked(1);
        monitor.done();

        return changes;
    }

    @Deprecated
    public List<CmvcScmVersion> getParts(IProgressMonitor monitor) throws ScmCommunicationException {
        CmvcOutput.ChangeInfo[] changeInfo = track.getChanges();

        // remove duplicate paths, keeping the last version listed for each
        Map<String, String> map = new HashMap<String, String>(changeInfo.length);
        // put overwrites earlier entries, so each path keeps only the version listed last for it.
        for (CmvcOutput.ChangeInfo ci : changeInfo) {
            map.put(ci.serverPath, ci.version);
        }

        // Allots one unit per distinct path, and each unit is consumed by the SubProgressMonitor
        // passed to getHistory.
        monitor.beginTask("Loading versions in track", map.size());

        List<CmvcScmVersion> versions = new ArrayList<CmvcScmVersion>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String relativePath = entry.getKey();
            String versionName = entry.getValue();
            CmvcScmVersion version = new CmvcScmVersion(clientConfig, getRelease(), relativePath, versionName);
            // Replaces the built version with the first entry of its one-item history. An empty
            // history aborts the whole load with an exception.
            version = (CmvcScmVersion) SmartBearUtils.getFirstObject(version.getHistory(1, new SubProgressMonitor(monitor, 1)));
            if (version == null) {
                throw new ScmCommunicationException("Error loading history for " + relativePath);
            }
            // Every returned part carries the track abstract as its comment.
            version.setComment(track.getAbstract());
            versions.add(version);
        }
        monitor.done();
        return versions;
    }

    public List<CmvcLocalCheckout> getLocalCheckouts(String rootPath, IProgressMonitor monitor) throws ScmCommunicationException {
        // Inherits getParts' progress reporting and its exception when a history is empty.
        List<CmvcScmVersion> versions = getParts(monitor);
        List<CmvcLocalCheckout> checkouts = new ArrayList<CmvcLocalCheckout>(versions.size());
        for (CmvcScmVersion version : versions) {
            checkouts.add(CmvcLocalCheckout.fromRootPath(clientConfig, rootPath, version));
        }
        return checkouts;
    }

    public String getRelease() {
        return track.getReleaseName();
    }

/////////////////////////////////
// Comparison and hashCode
/////////////////////////////////

    public int compareTo(Object other) {
        // The argument is cast to CmvcTrack, so any other type throws ClassCastException. Tracks
        // are ordered by name, and ties are broken by release.
        int cmp = getId().compareTo(((CmvcTrack) other).getId());
        if (cmp == 0) {
            cmp = getRelease().compareTo(((CmvcTrack) other).getRelease());
        }
        return cmp;
    }

    @Override
    public boolean equals(Object obj) {
        // Agrees with compareTo, and hashCode below uses the same two fields, so equal tracks hash
        // alike.
        return (obj instanceof CmvcTrack) ? compareTo(obj) == 0 : false;
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder takes a non-zero odd initial value and an odd multiplier. Here these are
        // 3 and 5.
        return new HashCodeBuilder(3, 5).append(getId()).append(getRelease()).toHashCode();
    }
}
