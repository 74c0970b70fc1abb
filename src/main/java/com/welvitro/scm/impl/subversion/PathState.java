/*
 * Abstract view of a Subversion working-copy entry, exposing its relative URL, its commit state
 * and whether it is an addition with history. Static helpers map a one-character Subversion status
 * to a commit state. Other helpers search an array of entries for an exact path or for its
 * non-controlled parent paths.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class PathState {
    /**
     * Folds status characters into four groups. For example, 'M' and 'C' both map to CONTROLLED,
     * and 'R' maps to ADDING.
     */
    public static IScmCommitInfo.State getStateFromSubversion(char svnStatus) {
        switch (svnStatus) {
            case ' ':
            case 'M':
            case 'C':
            case '!':
            case 'G':
                return IScmCommitInfo.State.CONTROLLED;
            case 'R':
            case 'A':
                return IScmCommitInfo.State.ADDING;
            case 'D':
                return IScmCommitInfo.State.DELETING;
            case '?':
            case 'I':
            case 'X':
                return IScmCommitInfo.State.UNCONTROLLED;
        }

        // Any other character, including lowercase letters, ends up as UNKNOWN.
        return IScmCommitInfo.State.UNKNOWN;
    }

    public abstract boolean isAdditionWithHistory();

    public abstract String getRelativeUrl();

    public abstract IScmCommitInfo.State getState();

    /**
     * Linear scan that compares relative URLs by exact string equality. It returns the first
     * match, or null when nothing matches or the array is empty.
     */
    public static PathState findPath(final String relativePath, final PathState[] entryPaths) {
        for (int i = 0; i < entryPaths.length; i++) {
            PathState entryPath = entryPaths[i];
            final String entryPathString = entryPath.getRelativeUrl();
            if (entryPathString.equals(relativePath)) {
                return entryPath;
            }
        }
        return null;
    }

    /**
     * Keeps, in array order, each entry whose state is not CONTROLLED and whose URL PathUtils
     * reports as a parent of relativePath. Returns an empty array when none qualify.
     */
    public static PathState[] findModifiedParentPaths(final String relativePath, final PathState[] entryPaths) {
        List<PathState> paths = new ArrayList<PathState>(entryPaths.length);
        for (int i = 0; i < entryPaths.length; i++) {
            PathState entryPath = entryPaths[i];
            final String entryPathString = entryPath.getRelativeUrl();
            if (entryPath.getState() != IScmCommitInfo.State.CONTROLLED
                    && PathUtils.isParentPath(entryPathString, relativePath, false)) {
                paths.add(entryPath);
            }
        }
        return paths.toArray(new PathState[paths.size()]);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
