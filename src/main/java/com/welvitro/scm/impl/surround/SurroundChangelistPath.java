/*
 * Represents one file line of a Surround changelist: a path, the action applied to it and an
 * optional version. parse splits a line using the known action names and takes the first part as
 * the path and the second as the action. It reads a version from the number at the start of the
 * third part. getState maps the action text to an IScmCommitInfo.State, which SurroundChangelist
 * uses to choose between checkouts and versions.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class SurroundChangelistPath {
    public SurroundChangelistPath(String path, String action, String version) {
        this.path = path;
        this.action = action;
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public IScmCommitInfo.State getState() {
        // Only three actions map to known states; "Rename", "Create Repository" or any other text
        // give UNKNOWN, which the changelist skips.
        if (StringUtils.equals("Check In", action)) {
            return IScmCommitInfo.State.CONTROLLED;
        } else if (StringUtils.equals("Add", action)) {
            return IScmCommitInfo.State.ADDING;
        } else if (StringUtils.equals("Remove", action)) {
            return IScmCommitInfo.State.DELETING;
        }
        return IScmCommitInfo.State.UNKNOWN;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    public static SurroundChangelistPath parse(String line) {
        String[] parts = SurroundUtils.splitByWhitespaceDelimitedTokens(line, FILE_ACTION_TYPES);
        // A single part is not treated as a path line and gives null.
        if (parts.length > 1) {
            // Exactly two parts throws IllegalArgumentException. With more than three, only the
            // first three are used, after a debug note.
            Validate.isTrue(parts.length > 2, "Cannot parse changelist output: " + line);
            if (parts.length > 3) {
                ScmUtils.getLog().debug("Ambiguous content in changelist output: " + line);
            }
            String fileAction = parts[1];
            String path = StringUtils.trim(parts[0]);
            String version = null;
            // The third part must begin with whitespace then digits: "  7 extra" gives version
            // "7", while "7" with no leading space or "n/a" gives null.
            if (StringUtils.isNotEmpty(parts[2])) {
                Matcher m = PATTERN_CHANGELIST_VERSION.matcher(parts[2]);
                if (m.matches()) {
                    version = m.group(1);
                }
            }
            SurroundChangelistPath changelistPath = new SurroundChangelistPath(path, fileAction, version);
            ScmUtils.getLog().debug("Found changelist path: " + changelistPath);
            return changelistPath;
        }
        return null;
    }

    private static final Pattern PATTERN_CHANGELIST_VERSION =
            Pattern.compile("\\s+(\\d+).*");

    /**
     * Action names passed to the splitter; only Add, Check In and Remove map to a known state in
     * getState.
     */
    final static String[] FILE_ACTION_TYPES = {
            "Add",
            "Check In",
            "Rename",
            "Remove",
            "Create Repository",
    };

    private final String path;
    private final String action;
    private final String version;
}
