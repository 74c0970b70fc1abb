/*
 * Locates the tf.exe client through the Windows registry and turns the text printed by TFS
 * commands into values: key/value maps, sectioned maps, changesets, shelvesets and status entries.
 * The pair, section, changeset and status parsers all build on parseTfsColonDelimitedPair, which
 * splits a line at its first colon and evens out how values are padded or reported as missing on
 * Windows and elsewhere. parseChanges cuts output into one block per changeset and hands each
 * block to parseChange, which throws ScmCommunicationException when a required part is absent. The
 * class holds no mutable state and cannot be instantiated.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.WindowsRegistry;
import com.welvitro.util.ColumnedFields;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class TfsUtil {
    private static final Log log = LogFactory.getLog(TfsUtil.class);

    /**
     * Blocks instantiation, including through reflection.
     */
    private TfsUtil() {
        throw new AssertionError();
    }

    /**
     * Registry keys of Visual Studio installs, searched in this order, so the first listed key
     * whose folder holds tf.exe wins.
     */
    private final static List<String> VSTS_KEYS = Arrays.asList(
            "HKLM\\Software\\Microsoft\\VisualStudio\\11.0",
            "HKLM\\Software\\Microsoft\\VisualStudio\\10.0",
            "HKLM\\Software\\Microsoft\\VisualStudio\\9.0",
            "HKLM\\Software\\Microsoft\\VisualStudio\\8.0"
    );

    /**
     * Returns the absolute path of tf.exe from the first key whose InstallDir is set and contains
     * the file; returns null off Windows or when no key qualifies, so callers must handle null.
     */
    public static String detectTfsExe() {
        if (SystemUtils.IS_OS_WINDOWS) {
            for (String key : VSTS_KEYS) {
                String installDir =
                        WindowsRegistry.getString(key, "InstallDir", new NullProgressMonitor());

                if (StringUtils.isNotEmpty(installDir)) {
                    // Joins with a backslash because InstallDir is a Windows path.
                    String exePath = PathUtils.joinPaths(installDir, "tf.exe", '\\');
                    File exeFile = new File(exePath);
                    if (exeFile.exists()) {
                        return exeFile.getAbsolutePath();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Appends a changeset version to an item, so itemSpec "$/Proj/a.txt" with versionSpec "42"
     * gives "$/Proj/a.txt;C42", the same form TfsVersionSpec parses.
     */
    public static String getDecoratedItemSpec(String itemSpec, String versionSpec) {
        return Strings.substitute("{0};C{1}", new String[]{itemSpec, versionSpec});
    }

    public static String getFriendlyName(String uri) {
        if (StringUtils.isBlank(uri)) {
            return "";
        }

        int i = StringUtils.indexOf(uri, "//");
        if (i >= 0) {
            uri = uri.substring(i + 2);
        }
        i = StringUtils.lastIndexOf(uri, ':');
        if (i >= 0) {
            uri = uri.substring(0, i);
        }

        return uri;
    }

    /**
     * Matching is exact and case-sensitive; any other word is logged at debug level and reported
     * as UNKNOWN.
     */
    public static IScmCommitInfo.State getState(String action) {
        if (action.equals("edit")) {
            return IScmCommitInfo.State.CONTROLLED;
        } else if (action.equals("add")) {
            return IScmCommitInfo.State.ADDING;
        } else if (action.equals("delete")) {
            return IScmCommitInfo.State.DELETING;
        }
        ScmUtils.getLog().debug("Unknown action: " + action);
        return IScmCommitInfo.State.UNKNOWN;
    }

    @Deprecated
    public static List<String> getRecentlyUsedServers(IProgressMonitor monitor) {
        if (SystemUtils.IS_OS_WINDOWS) {
            // enumerate values from registry; will return null on failure
            List<Pair<String, String>> result =
                    WindowsRegistry.getKeyValuePairs(
                            "HKCU\\Software\\Microsoft\\VisualStudio\\8.0\\TeamFoundation\\Servers", monitor);
            if (result != null) {
                // don't care about values, just the keys
                return ColumnedFields.getKeys(result);
            }
        }

        // don't have any values
        return Collections.emptyList();
    }

    /**
     * Every type other than "file", compared ignoring case, counts as a directory, including null
     * or an unknown type.
     */
    public static boolean isTypeDirectory(String type) {
        return !StringUtils.equalsIgnoreCase("file", type);
    }

    /**
     * Returns null when the line has no colon or its key is blank, which callers use to spot lines
     * that are not pairs.
     */
    public static Pair<String, String> parseTfsColonDelimitedPair(String line) {
        Pair<String, String> pair = parseColonDelimitedPair(line);
        if (pair != null) {
            if (("null".equals(pair.getValue())) && (!SystemUtils.IS_OS_WINDOWS)) {
                // TFS on Mac or Linux reports missing values as "null"
                return new Pair<String, String>(pair.getKey(), "");
            }
        }
        return pair;
    }

    /**
     * Rejects pairs with a blank key, which includes lines that start with the colon.
     */
    private static Pair<String, String> parseColonDelimitedPair(String line) {
        Pair<String, String> pair = parseStringPair(":", line);
        if ((pair != null) && (!StringUtils.isBlank(pair.getKey()))) {
            return pair;
        }
        return null;
    }

    /**
     * The key is the trimmed text before the first separator and the value starts one character
     * after it, skipping the single space expected after a colon: "User: name" gives i = 4, then
     * 5, then substring(6) = "name".
     */
    private static Pair<String, String> parseStringPair(String separator, String line) {
        if (StringUtils.isBlank(separator)) {
            return null;
        }

        int i = line.indexOf(separator);
        if (i < 0) {
            return null;
        }

        String key = (i == 0) ? "" : line.substring(0, i).trim();
        String value = "";

        i += separator.length();
        // A separator at the very end leaves the value empty, as in "Comment:".
        if (i < line.length()) {
            value = line.substring(i + 1);
        }

        // Values are trimmed only off Windows; on Windows trailing spaces survive.
        if (!SystemUtils.IS_OS_WINDOWS) {
            value = value.trim();
        }

        return new Pair<String, String>(key, value);
    }

    /**
     * Splits one block into header lines before the first exact "Comment:" line, comment lines up
     * to the last "Items:" line, and item lines after it; every part is required. The sublists are
     * views of the caller's list, so all are consumed here before parseChanges clears it.
     */
    private static TfsChange parseChange(List<String> output) throws ScmCommunicationException {
        List<String> comments = null;
        List<String> items = null;
        List<String> header = null;

        for (int i = 0; i < output.size(); i++) {
            if ("Comment:".equals(output.get(i))) {
                // Searching back from the end means only the last "Items:" line splits the block;
                // an earlier comment line reading "Items:" stays in the comment.
                int j = output.size() - 1;

                while (j > i) {
                    if ("Items:".equals(output.get(j))) {
                        comments = output.subList(i + 1, j);
                        // An "Items:" line with nothing after it leaves items null, reported as
                        // missing below.
                        if (j < output.size() - 1) {
                            items = output.subList(j + 1, output.size());
                        }
                        break;
                    }
                    j -= 1;
                }

                // A "Comment:" on the very first line leaves no header, which fails as a parse
                // error.
                if (i > 0) {
                    header = output.subList(0, i);
                }

                break;
            }
        }

        if (comments == null) {
            throw new ScmCommunicationException("Missing changeset Comment");
        }

        if (items == null) {
            throw new ScmCommunicationException("Missing changeset Items");
        }

        if (header == null) {
            throw new ScmCommunicationException("Error parsing changeset");
        }

        String version = null;
        String author = null;
        Date date = null;

        // Stops at the first line that is not a pair; for each key the first value wins and
        // repeats go to the debug log.
        for (String line : header) {
            Pair<String, String> pair = TfsUtil.parseTfsColonDelimitedPair(line);

            if (pair == null) {
                // invalid format
                break;
            } else if ((version == null) && "Changeset".equals(pair.getKey())) {
                version = pair.getValue();
            } else if ((author == null) && "User".equals(pair.getKey())) {
                author = pair.getValue();
            } else if ((date == null) && "Date".equals(pair.getKey())) {
                date = TfsDate.parse(pair.getValue());
            } else {
                // might be ok to ignore unknown keys but would like to monitor this
                log.debug("Ignoring unknown key/pair \"" + pair + "\"");
            }
        }

        if (version == null) {
            throw new ScmCommunicationException("Missing changeset Version");
        }

        if (author == null) {
            throw new ScmCommunicationException("Missing changeset Author");
        }

        if (date == null) {
            throw new ScmCommunicationException("Missing changeset Date");
        }

        // Comment lines are rejoined with the platform line separator and trimmed as a whole, so
        // blank lines inside the text remain.
        String comment = StringUtils.join(comments, SystemUtils.LINE_SEPARATOR).trim();

        TfsChange change = new TfsChange(version, author, comment, date);

        // For "edit $/Proj/a.txt" the change type is "edit" and the server path runs from the '$'
        // to the end; the first line lacking a '$' ends the list.
        for (String line : items) {
            // item and change type must be separated by a "$"
            int i = line.indexOf('$');
            if (i < 0) {
                break;
            }

            String changeType = StringUtils.substring(line, 0, i).trim();
            String serverPath = StringUtils.substring(line, i);
            change.addItem(changeType, serverPath);
        }

        if (change.getItemCount() == 0) {
            throw new ScmCommunicationException("No changes are associated with changeset " + version);
        }

        return change;
    }

    /**
     * True for a non-empty line made only of dashes.
     */
    private static boolean isChangesetDelimiter(String line) {
        return (line.length() > 0) && StringUtils.containsOnly(line, "-");
    }

    /**
     * Starts a new block at a "Changeset" pair line that is the first line or directly follows a
     * dash line; that dash line is removed before the previous block is parsed. A "Changeset" line
     * anywhere else stays inside the current block. Blocks are returned in output order, and a
     * malformed block throws.
     */
    public static List<TfsChange> parseChanges(String[] output) throws ScmCommunicationException {
        List<TfsChange> changes = new ArrayList<TfsChange>();

        List<String> accum = new ArrayList<String>(output.length);

        for (String line : output) {
            Pair<String, String> pair = TfsUtil.parseTfsColonDelimitedPair(line);
            if ((pair != null) && "Changeset".equals(pair.getKey())) {
                boolean foundChangeset = false;

                // no changeset delimiters with a single item
                if (accum.isEmpty()) {
                    foundChangeset = true;
                } else {
                    // changesets are delimited by a line of dashes
                    if (isChangesetDelimiter(accum.get(accum.size() - 1))) {
                        foundChangeset = true;
                        accum.remove(accum.size() - 1);
                    }
                }

                // The first "Changeset" line arrives with accum empty, so nothing is flushed and
                // it simply starts the first block.
                if (foundChangeset && (!accum.isEmpty())) {
                    changes.add(TfsUtil.parseChange(accum));
                    accum.clear();
                }
            }
            accum.add(line);
        }

        // The last block has no following "Changeset" line, so it is flushed here; empty output
        // yields an empty list.
        if (!accum.isEmpty()) {
            changes.add(TfsUtil.parseChange(accum));
        }

        if (ScmUtils.getLog().isDebugEnabled()) {
            for (TfsChange change : changes) {
                ScmUtils.getLog().debug(change.toString());
            }
        }

        return changes;
    }

    /**
     * Builds one map from every pair line and ignores other lines; a repeated key keeps its last
     * value.
     */
    public static HashMap<String, String> parseGenericPairData(String[] output) {
        HashMap<String, String> map = new HashMap<String, String>();

        for (String line : output) {
            Pair<String, String> pair = TfsUtil.parseTfsColonDelimitedPair(line);

            if ((pair != null) && (StringUtils.isNotEmpty(pair.getKey()))) {
                map.put(pair.getKey(), pair.getValue());
            }
        }

        return map;
    }

    /**
     * Sections are split at lines starting with "========", which are dropped; consecutive
     * separators add no empty map.
     */
    public static List<HashMap<String, String>> parseGenericSectionPairData(String[] output) {
        List<HashMap<String, String>> maps = new ArrayList<HashMap<String, String>>();

        List<String> buffer = new ArrayList<String>(output.length);

        for (String line : output) {
            if (line.startsWith("========")) {
                if (buffer.size() > 0) {
                    maps.add(TfsUtil.parseGenericPairData(buffer.toArray(new String[buffer.size()])));
                }
                buffer.clear();
            } else {
                buffer.add(line);
            }
        }

        if (buffer.size() > 0) {
            maps.add(TfsUtil.parseGenericPairData(buffer.toArray(new String[buffer.size()])));
        }

        return maps;
    }

    /**
     * Maps each key to its inline value, or, when that value is empty, to the following lines up
     * to the next blank line with leading whitespace stripped. Lines taken this way are not parsed
     * as pairs, and a repeated key replaces the earlier list.
     */
    public static HashMap<String, List<String>> parseGenericSectionData(String[] output) {
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();

        for (int i = 0; i < output.length; i++) {
            Pair<String, String> pair = TfsUtil.parseTfsColonDelimitedPair(output[i]);
            if (pair != null) {
                ArrayList<String> list = new ArrayList<String>();
                if (StringUtils.isEmpty(pair.getValue())) {
                    // This loop advances i, so the outer increment then steps past the blank line
                    // that closed the block.
                    while (++i < output.length) {
                        if (StringUtils.isBlank(output[i])) {
                            break;
                        }
                        list.add(StringUtils.stripStart(output[i], null));
                    }
                } else {
                    list.add(pair.getValue());
                }
                map.put(pair.getKey(), list);
            }
        }

        return map;
    }

    /**
     * Builds one shelveset per section with a non-blank "Shelveset" value and skips other
     * sections; Owner and Comment come straight from the map and are null when absent.
     */
    public static List<TfsShelveset> parseShelvesets(TfsClientConfiguration clientConfig, String[] output) throws ScmCommunicationException {
        List<HashMap<String, String>> maps = TfsUtil.parseGenericSectionPairData(output);

        List<TfsShelveset> shelvesets = new ArrayList<TfsShelveset>(maps.size());
        for (HashMap<String, String> map : maps) {
            String shelveset = map.get("Shelveset");
            if (!StringUtils.isBlank(shelveset)) {
                Date date = TfsDate.parse(map.get("Date"));
                shelvesets.add(new TfsShelveset(clientConfig, shelveset, map.get("Owner"), date, map.get("Comment")));
            }
        }

        return shelvesets;
    }

    /**
     * Each entry starts at a line whose trimmed text begins with '$' and takes the pair lines
     * after it; other lines outside an entry are skipped and unknown keys ignored.
     */
    public static List<TfsStatus> parseStatus(String[] output) throws ScmCommunicationException {
        // there can be multiple files listed in the returned status but they are in the order of
        // "$/Folder/Filename" followed by 0 or more items
        List<TfsStatus> files = new ArrayList<TfsStatus>();

        for (int i = 0; i < output.length; i++) {
            String line = output[i].trim();
            if (StringUtils.isEmpty(line) || line.charAt(0) != '$') {
                continue;
            }

            // the version specifier is the entire line
            String versionSpec = line;
            String user = null;
            // the date if present contains the date the file was last checked in
            Date date = null;
            // the change if present contains the last changeset id that changed the file
            String change = null;
            // a server item parameter
            String sourceItem = null;
            // if the local file is open during a status command then its local path is shown
            String localItem = null;
            // a shelveset name parameter
            String shelveset = null;
            // the file type (tf status /format:detailed /recursive)
            String fileType = null;

            // check rest of status detail
            while (++i < output.length) {
                // detail lines are indented so don't trim yet
                Pair<String, String> pair = TfsUtil.parseTfsColonDelimitedPair(output[i]);
                // The outer loop's increment then moves past the line that ended the details, so
                // it is not examined again.
                if (pair == null) {
                    break;
                }

                if (pair.getKey().equals("User")) {
                    user = pair.getValue();
                } else if (pair.getKey().equals("Date")) {
                    date = TfsDate.parse(pair.getValue());
                } else if (pair.getKey().equals("Change")) {
                    change = pair.getValue();
                } else if (pair.getKey().equals("Local item")) {
                    // local drive in brackets followed by path (tf status /r)
                    int j = pair.getValue().indexOf(']');
                    // A value such as "[drive] path" keeps the trimmed text after the first ']';
                    // with no ']' the local item stays null.
                    if (j >= 0 && j < pair.getValue().length()) {
                        localItem = pair.getValue().substring(j + 1).trim();
                    }
                } else if (pair.getKey().equals("Shelveset")) {
                    shelveset = pair.getValue();
                } else if (pair.getKey().equals("Source item")) {
                    sourceItem = pair.getValue();
                } else if (pair.getKey().equals("File type")) {
                    // shown when /format:detailed is specified
                    fileType = pair.getValue();
                }
            }

            files.add(new TfsStatus(versionSpec, user, date, change, sourceItem, localItem, shelveset, fileType));
        }

        return files;
    }
}
