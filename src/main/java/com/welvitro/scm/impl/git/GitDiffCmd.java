/*
 * Runs git diff in raw format with full 40-character hashes and rename detection. It parses each
 * output line into a DiffPart holding the file modes, blob hashes and status for the origin and
 * target sides, plus their paths. The caller's arguments follow the fixed flags. Submodule entries
 * are dropped and quoted paths are decoded. Any line that does not fit the raw format aborts the
 * whole parse with ScmCommunicationException.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitDiffCmd extends GitTextCmd<List<DiffPart>> {

    /**
     * Groups: 1 and 2 are the old and new modes, 3 and 4 the old and new hashes, 5 the status
     * letter with an optional score such as "R087", 6 the path, and 7 a second path present only
     * for renames and copies. For example, ":100644 100644 <hash> <hash> M\tsrc/A.java" matches
     * with group 7 empty.
     */
    private static final Pattern DIFF_PART = Pattern.compile(":(\\d{6}) (\\d{6}) ([A-Fa-f0-9]{40}) ([A-Fa-f0-9]{40}) ([ACDMRT]\\d{0,3})\\t([^\\t]+)(?:\\t([^\\t]+))?");
    /**
     * Mode 160000 is git's gitlink mode, used for submodule entries.
     */
    private static final String SUBMODULE_ID = "160000";

    /**
     * --abbrev=40 keeps hashes at full length, as the pattern requires, and -M turns
     * delete-plus-add pairs into renames.
     */
    static final List<String> DIFF_ARGS = Arrays.asList("--raw", "--abbrev=40", "-M");

    List<DiffPart> parts;
    List<String> userDiffArgs;

    GitDiffCmd(List<String> userDiffArgs) {
        this.userDiffArgs = userDiffArgs;
    }

    @Override
    public List<String> getCommand() {
        // The "--" separator is appended unless the caller's arguments already hold it, so
        // trailing arguments are read as paths.
        String separator = "--";
        List<String> lastArg =
                (userDiffArgs != null && userDiffArgs.contains(separator))
                        ? Collections.<String>emptyList() : Collections.singletonList(separator);
        return ImmutableList.<String>builder()
                .add(exe, "diff").addAll(DIFF_ARGS).addAll(userDiffArgs).addAll(lastArg).build();
    }

    static List<DiffPart> parse(ITypedInputStream<String> stdout) throws ScmCommunicationException, IOException {
        List<DiffPart> parts = Lists.newArrayList();
        String line;
        // A single matcher is reset for each line instead of creating a new one per line.
        Matcher matcher = DIFF_PART.matcher("");
        while ((line = stdout.read()) != null) {
            DiffPart part = new DiffPart();
            matcher.reset(line);
            if (!matcher.matches()) {
                throw new ScmCommunicationException("Failed to correctly parse output:\n" + line);
            }
            // A submodule on either side is skipped, which covers added and removed submodules
            // too.
            if (matcher.group(1).equals(SUBMODULE_ID) || matcher.group(2).equals(SUBMODULE_ID)) {
                continue;
            }

            part.origin.perms = matcher.group(1);
            part.target.perms = matcher.group(2);
            part.origin.hash = matcher.group(3);
            part.target.hash = matcher.group(4);
            part.op = matcher.group(5);

            // Only the first letter of the status decides the path layout. "R087" starts with R,
            // so group 6 is the old path and group 7 the new one; every other status uses one path
            // for both sides.
            if ("RC".contains(part.op.substring(0, 1))) {
                part.origin.path = unescapePath(matcher.group(6));
                part.target.path = unescapePath(matcher.group(7));
            } else {
                part.origin.path = part.target.path = unescapePath(matcher.group(6));
            }

            parts.add(part);
        }
        return parts;
    }

    @Override
    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException,
            ScmCommunicationException {
        // Stays null until stdout has been handled, so result returns null before that.
        parts = parse(stdout);
    }

    /**
     * A quoted empty name is rejected. Other quoted names lose their outer quotes, and git's C
     * escapes inside are decoded; octal escapes such as "\\303\\251" are the bytes of a UTF-8 name.
     */
    static String unescapePath(String nastyPath) throws ScmCommunicationException {
        if ("\"\"".equals(nastyPath)) {
            throw new ScmCommunicationException("Git quoted path appears to be zero length");
        }

        // The first and last characters are dropped as quotes: "\"a\\tb\"" becomes a<TAB>b.
        if (nastyPath.startsWith("\"") || nastyPath.endsWith("\"")) {
            String quoted = nastyPath.substring(1, nastyPath.length() - 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < quoted.length(); i++) {
                char c = quoted.charAt(i);
                // Plain characters, and a backslash that ends the string, are copied as their
                // UTF-8 bytes.
                if (c != '\\' || i + 1 == quoted.length()) {
                    bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                } else if (Character.isDigit(c = quoted.charAt(++i))) {
                    // A digit after a backslash starts three octal digits that form one byte. For
                    // example, \303 gives 0xC3, and i skips past the other two digits.
                    bytes.write(Integer.parseInt(quoted.substring(i, i + 3), 8));
                    i += 2;
                } else {
                    // The escape letter is looked up in C_ESCAPES and the character after it is
                    // written: 'n' gives a newline, '"' a quote, '\\' a backslash.
                    bytes.write(C_ESCAPES.charAt(C_ESCAPES.indexOf(c) + 1));
                }
            }
            // Decoding the collected bytes together lets consecutive octal bytes form a single
            // multi-byte character.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        return nastyPath;
    }

    /**
     * Pairs of an escape letter and the character it stands for.
     */
    private static final String C_ESCAPES = "a\007b\bf\fn\nr\rt\tv\013\"\"\\\\";

    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException,
            ScmCommunicationException {
    }

    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    public List<DiffPart> result() throws ScmCommunicationException {
        return parts;
    }

}
