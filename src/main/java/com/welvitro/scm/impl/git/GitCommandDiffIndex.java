/*
 * Runs git diff-index --cached HEAD -M and parses each raw output line into a DiffIndexLine. Each
 * entry is keyed by its canonical absolute path under repoDir. A rename or copy yields two
 * entries: a delete keyed by the old path and the full record keyed by the new path.
 * getInfoForFile only finds entries after processStdout has run, and the caller must pass a path
 * in the same canonical form.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.DeepObject;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

final class GitCommandDiffIndex extends GitCommand implements ICommandLineText {

    /**
     * Matches two 6-digit modes, the before and after hashes (groups 1 and 2), a status letter
     * with an optional score (group 3), the source path (group 4) and an optional tab-separated
     * destination path (group 5). For example, "R087<tab>old.c<tab>new.c" gives R087, old.c and
     * new.c.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile(":\\d{6}\\s\\d{6}\\s(\\w{40})\\s(\\w{40})\\s(.\\d*)\\s([^\\t]+)\\t?(.*?)$");
    /**
     * Later lines with the same canonical key overwrite earlier ones.
     */
    private final Map<String, DiffIndexLine> fileChangeInfo = new HashMap<String, DiffIndexLine>();
    /**
     * Resolves git's repository-relative paths into the keys of fileChangeInfo.
     */
    private File repoDir;

    GitCommandDiffIndex(final File gitExe, final File gitWorkingDir, File repoDir) {
        super(gitExe, gitWorkingDir);
        this.repoDir = repoDir;
    }

    @Override
    public List<String> getArgs() {
        // Fixed arguments, built without super.getArgs, so any user arguments are not passed.
        return Arrays.asList( "diff-index", "--cached", "HEAD", "-M" );
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
        // One matcher is reused through reset for every line. Lines that do not match are skipped.
        final Matcher m = LINE_PATTERN.matcher("");

        for (String line : stdout) {

            m.reset(line);
            if (m.matches()) {
                // m.group(4) hold the old file name
                // m.group(5) hold the new file name in case of rename or copy
                if (!StringUtils.isEmpty(m.group(5))) {
                    // rename file, add key for old file name
                    fileChangeInfo.put(expandRelativePath(m.group(4)),
                            new DiffIndexLine()
                                    .withBeforeHashPrefix(m.group(1))
                                    .withAfterHashPrefix("0000000000000000000000000000000000000000")
                                    .withChangeType("D")
                                    .withBeforePath(m.group(4))
                                    .withAfterPath(""));
                }

                // add key for the new file name which is group 5 if exist or group 4
                String indexBy = StringUtils.isEmpty(m.group(5)) ? m.group(4) : m.group(5);
                // For a rename from old.c to new.c, old.c has already received a "D" entry with an
                // all-zero after hash and an empty after path. new.c now gets the full record with
                // status R087.
                fileChangeInfo.put(expandRelativePath(indexBy),
                        new DiffIndexLine()
                                .withBeforeHashPrefix(m.group(1))
                                .withAfterHashPrefix(m.group(2))
                                .withChangeType(m.group(3))
                                .withBeforePath(m.group(4))
                                .withAfterPath(m.group(5)));
            }
        }
    }

    private String expandRelativePath(final String path) {
        // Resolves the path against repoDir and canonicalizes it, so a lookup must use the same
        // canonical form to hit.
        final File file = new File(repoDir, path);
        return PathUtils.canonicalize(file);
    }

    public DiffIndexLine getInfoForFile(String path){
        // Returns null for a path that was not in the output.
        return fileChangeInfo.get(path);
    }

    /**
     * Immutable only by convention: the package-private with-setters each return this for
     * chaining, and the public getters read the values back.
     */
    static class DiffIndexLine extends DeepObject {

        private String beforeHashPrefix;
        private String afterHashPrefix;
        private String changeType;
        private String beforePath;
        private String afterPath;

        DiffIndexLine withBeforeHashPrefix(String beforeHashPrefix) {
            this.beforeHashPrefix = beforeHashPrefix;
            return this;
        }

        DiffIndexLine withAfterHashPrefix(String afterHashPrefix) {
            this.afterHashPrefix = afterHashPrefix;
            return this;
        }

        DiffIndexLine withChangeType(String changeType) {
            this.changeType = changeType;
            return this;
        }

        DiffIndexLine withBeforePath(String beforePath) {
            this.beforePath = beforePath;
            return this;
        }

        DiffIndexLine withAfterPath(String afterPath) {
            this.afterPath = afterPath;
            return this;
        }

        public String getBeforeHashPrefix() {
            return beforeHashPrefix;
        }

        public String getAfterHashPrefix() {
            return afterHashPrefix;
        }

        /**
         * Returns the raw status field, including any similarity score such as R087.
         */
        public String getChageType() {
            return changeType;
        }

        public String getBeforePath() {
            return beforePath;
        }

        public String getAfterPath() {
            return afterPath;
        }
    }
}
