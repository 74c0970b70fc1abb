/*
 * Parses a TFS item spec "path;part;..." and files each part under its uppercased first letter: C
 * changeset, X deletion id, D, L and W verbatim, and a bare non-negative number as a changeset.
 * getVersionSpec and toString rebuild text from the C and X parts only.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.scm.ScmUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class TfsVersionSpec implements Cloneable {
    /**
     * Set once from the constructor's path; setPath does not recompute it.
     */
    protected final boolean hasServerPath;

    protected String path;

    /**
     * One entry per letter, so a later part with the same letter replaces an earlier one.
     */
    private HashMap<Character, String> versionSpecs = new HashMap<Character, String>();

    /**
     * Adjacent ';' count as one, so empty parts vanish; a null or empty spec fails Validate with
     * IllegalArgumentException.
     */
    public TfsVersionSpec(String versionSpec) {
        String[] parts = StringUtils.split(versionSpec, ';');

        Validate.isTrue(!ArrayUtils.isEmpty(parts));      // Primary item required
        Validate.isTrue(StringUtils.isNotEmpty(parts[0]));// Primary item must not be empty
        path = parts[0];
        hasServerPath = (path.charAt(0) == '$');

        if (parts.length > 1) {
            for (String part : (String[]) ArrayUtils.subarray(parts, 1, parts.length)) {
                if (StringUtils.isNotEmpty(part)) {
                    char ch = Character.toUpperCase(part.charAt(0));
                    switch (ch) {
                        case 'C':
                            addChangesetId(part);
                            break;
                        case 'D':
                        case 'L':
                        case 'W':
                            // date, label, or workspace string
                            versionSpecs.put(ch, part);
                            break;
                        case 'X':
                            addDeletionId(part);
                            break;
                        default:
                            // if the part is a non-negative integer then assume it is a
                            // changeset id and add it as such, else ignore
                            int id = NumberUtils.parseInteger(part, -1);
                            if (id >= 0) {
                                addChangesetId("C" + id);
                            } else {
                                ScmUtils.getLog().debug("Ignoring unrecognized version spec: " + part);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * "5" is stored as "X5"; "X0" is ignored because the number must be above zero.
     */
    public final void addDeletionId(String id) {
        if (StringUtils.isNotEmpty(id)) {
            if (Character.toUpperCase(id.charAt(0)) != 'X') {
                id = "X" + id;
            }

            if (NumberUtils.parseInteger(StringUtils.substring(id, 1), -1) > 0) {
                this.versionSpecs.put('X', id);
            }
        }
    }

    /**
     * "17" is stored as "C17"; the id is dropped only when the text after its first character
     * parses to 0, as in "C0".
     */
    public final void addChangesetId(String id) {
        if (StringUtils.isNotEmpty(id)) {
            if (Character.toUpperCase(id.charAt(0)) != 'C') {
                id = "C" + id;
            }

            if (0 != NumberUtils.parseInteger(StringUtils.substring(id, 1), -1)) {
                this.versionSpecs.put('C', id);
            }
        }
    }

    public boolean isServerPath() {
        return hasServerPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getChangeset() {
        return this.versionSpecs.get('C');
    }

    public String getDateSpec() {
        return this.versionSpecs.get('D');
    }

    public String getDeletionId() {
        return this.versionSpecs.get('X');
    }

    public String getLabel() {
        return this.versionSpecs.get('L');
    }

    public String getWorkingVersion() {
        return this.versionSpecs.get('W');
    }

    /**
     * For "$/P/a.txt;C12;X3;Lrel" this yields "C12;X3"; date, label and workspace parts are left
     * out.
     */
    public String getVersionSpec() {
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotEmpty(getChangeset())) {
            sb.append(getChangeset());
        }

        if (StringUtils.isNotEmpty(getDeletionId())) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(getDeletionId());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(path);

        String versionSpec = getVersionSpec();
        if (StringUtils.isNotEmpty(versionSpec)) {
            sb.append(';').append(versionSpec);
        }

        return sb.toString();
    }

    @Override
    public Object clone() {
        try {
            // The clone gets its own copy of the version parts.
            TfsVersionSpec clone = (TfsVersionSpec) super.clone();
            clone.versionSpecs = new HashMap<Character, String>(versionSpecs);
            return clone;
        } catch (CloneNotSupportedException ex) {
            // Unreachable, since the class implements Cloneable.
            throw new AssertionError();
        }
    }
}
