package com.welvitro.scm.impl.git;

/**
 * One line of "git diff --raw": the origin and target sides of a file and the status letter with
 * its optional score, e.g. "M" or "R100".
 */
public class DiffPart {
    /**
     * The mode of a side that does not exist, e.g. the origin of an added file.
     */
    static final String NO_FILE = "000000";

    /**
     * One side of the change. A side in the working tree has an all-zero hash but does exist.
     */
    public static class Side {
        public String perms;
        public String hash;
        public String path;
    }

    public Side origin = new Side();
    public Side target = new Side();
    public String op;

    public boolean hasOriginContent() {
        return !NO_FILE.equals(origin.perms);
    }

    public boolean hasTargetContent() {
        return !NO_FILE.equals(target.perms);
    }
}
