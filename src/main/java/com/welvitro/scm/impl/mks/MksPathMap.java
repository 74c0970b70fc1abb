/*
 * Maps sandbox directories to SandboxInfo entries so that a local file path can be traced to its
 * MKS project. Construction rewrites sub-sandbox project paths using a non-sub parent entry. Each
 * entry is keyed by the parent directory of its normalized sandbox file, lower-cased when
 * ignoreCase is set. Lookups lower-case their input the same way: get needs an exact key, and
 * match walks the keys in insertion order and returns the first that is a parent of the path.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class MksPathMap {
    private static final String UNABLE_TO_RESOLVE_PROJECT_PATH = "Unable to resolve project path for ";

    public static class SandboxInfo {
        private final String sandbox;
        private final boolean subSandbox;
        private final String normalizedSandbox;
        /**
         * project is the only mutable field, and it changes only through
         * setProjectFromParentProject.
         */
        private String project;
        private final String server;
        private final String directory;

        public SandboxInfo(String sandbox, String project, boolean isSubSandbox, String server) {
            this.sandbox = sandbox;
            this.subSandbox = isSubSandbox;
            // The sandbox path is canonicalized and normalized once, and getSandbox returns this
            // form. The raw sandbox string is kept for the parent search in the MksPathMap
            // constructor.
            this.normalizedSandbox = normalize(new File(sandbox));
            this.directory = PathUtils.getParentPath(normalizedSandbox);
            this.project = project;
            this.server = server;
        }

        public String getSandbox() {
            return normalizedSandbox;
        }

        public boolean isSubSandbox() {
            return subSandbox;
        }

        public String getProject() {
            return project;
        }

        /**
         * Builds the new path from the first part of splitting parentProject plus both parts of
         * splitting the current project, joined with "/", and replaces project with it.
         */
        public void setProjectFromParentProject(String parentProject) {
            Pair<String, String> splitParent = PathUtils.splitParent(parentProject);
            Pair<String, String> splitProject = PathUtils.splitParent(project);
            String normalizedProject =
                PathUtils.joinPaths(new String[] { splitParent.getA(), splitProject.getA(), splitProject.getB() }, "/");

            ScmUtils.getLog().debug("Project path " + project + " resolved to " + normalizedProject);
            project = normalizedProject;
        }

        public String getServer() {
            return server;
        }

        public String getPathMap() {
            return directory;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
        }
    }

    private final LinkedHashMap<String, SandboxInfo> map;
    private final boolean ignoreCase;

    public MksPathMap(List<SandboxInfo> entries, boolean ignoreCase) throws ScmCommunicationException {
        // Capacity equals the entry count and the load factor is 1, so filling the map never
        // triggers a resize.
        map = new LinkedHashMap<String, SandboxInfo>(entries.size(), 1);
        // Entries are added from last to first, so later-listed entries come first in iteration
        // order and match prefers them. On a duplicate key the value is replaced but the key keeps
        // its first position, so the earliest-listed entry's info is the one stored.
        for (int i = entries.size() - 1; i >= 0; i--) {
            SandboxInfo newEntry = entries.get(i);
            //If this is a subsandbox, we want to find its parent and use it to build the real mks path for projects:
            if (newEntry.isSubSandbox()) {
                String project = newEntry.getProject();
                boolean resolved = false;
                // The first non-sub entry in list order whose sandbox's parent directory contains
                // this sandbox supplies the parent project.
                for (int j = 0; j < entries.size(); j++) {
                    //Ignore sub-sandboxes when searching for parent project paths:
                    if (!entries.get(j).isSubSandbox()
                        && PathUtils.isParentPathIgnoreDriveCase(PathUtils.getParentPath(entries.get(j).sandbox),
                            newEntry.sandbox)) {
                        newEntry.setProjectFromParentProject(entries.get(j).getProject());
                        resolved = true;
                        break;
                    }
                }
                if (!resolved) {
                    ScmUtils.getLog().debug(UNABLE_TO_RESOLVE_PROJECT_PATH + newEntry);
                    // One unresolvable sub-sandbox aborts building the whole map.
                    throw new ScmCommunicationException(UNABLE_TO_RESOLVE_PROJECT_PATH + project);
                }
            }
            String path = ignoreCase ? newEntry.getPathMap().toLowerCase() : newEntry.getPathMap();
            map.put(path, newEntry);
        }

        // ignoreCase is stored only after the loop; the loop uses the parameter directly.
        this.ignoreCase = ignoreCase;
    }

    SandboxInfo get(String key) {
        if (ignoreCase) {
            key = key.toLowerCase();
        }
        return map.get(key);
    }

    SandboxInfo match(String path) {
        if (ignoreCase) {
            path = path.toLowerCase();
        }
        for (Map.Entry<String, SandboxInfo> entry : map.entrySet()) {
            // The first parent key in insertion order wins. With nested sandbox directories, the
            // result follows list order, not the closest parent.
            if (PathUtils.isParentPath(entry.getKey(), path, true)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public String getProject(String sandbox) {
        // Keys are parent directories, so the lookup uses the parent of sandbox. The argument must
        // already be in the same normalized form as the keys to find a match.
        SandboxInfo entry = get(PathUtils.getParentPath(sandbox));

        return entry == null ? null : entry.getProject();
    }

    public SandboxInfo getSandboxMap(File file) {
        return match(normalize(file));
    }

    private static String normalize(File file) {
        // The same normalization is used for the keys (through SandboxInfo) and for getSandboxMap
        // queries, so both compare in one form.
        return PathUtils.normalize(PathUtils.canonicalize(file), false);
    }
}
