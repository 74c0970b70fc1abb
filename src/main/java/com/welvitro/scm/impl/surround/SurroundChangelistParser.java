/*
 * Parses Surround changelist listing text into SurroundChangelist objects. The first pass sorts
 * non-blank lines: a header starting "CL ID" or "File" arms a section, the next divider opens it,
 * and later lines collect into the changelist or file section. The second pass cuts the changelist
 * section into records, each ending at the first line that holds a date, and takes id, description
 * and author from the record's text. File lines are attached only when the output holds exactly
 * one changelist. The section fields and read position are shared between the passes and are reset
 * at each parseChangelists call.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;

public class SurroundChangelistParser {
    public SurroundChangelistParser(SurroundClientConfiguration clientConfig, String[] output) {
        this.clientConfig = clientConfig;
        this.output = output;
    }

    public List<SurroundChangelist> parseChangelists() {
        // Resetting here lets the same parser run parseChangelists again over its output.
        changelistSection = null;
        changelistLine = 0;
        fileSection = null;
        List<SurroundChangelist> changelists = new ArrayList<SurroundChangelist>();
        boolean foundChangelistHeader = false;
        boolean foundFileHeader = false;
        for (String line : output) {
            if (!StringUtils.isBlank(line)) {
                // A divider before either header means the layout is not recognised, so "-----
                // ---" as the first non-blank line throws.
                if (isDivider(line)) {
                    // Once the file header is seen, each divider opens a new file section,
                    // dropping lines collected so far, even when a changelist section exists.
                    if (foundFileHeader) {
                        fileSection = new ArrayList<String>();
                    } else if (foundChangelistHeader) {
                        changelistSection = new ArrayList<String>();
                    } else {
                        throw new IllegalArgumentException("Unable to parse changelist output");
                    }
                } else if (!foundChangelistHeader && isChangelistHeader(line)) {
                    foundChangelistHeader = true;
                } else if (!foundFileHeader && isFileHeader(line)) {
                    foundFileHeader = true;
                } else if (fileSection != null) {
                    fileSection.add(line);
                } else if (changelistSection != null) {
                    changelistSection.add(line);
                } else {
                    ScmUtils.getLog().debug("Ignoring changelist output: " + line);
                }
            }
        }
        SurroundChangelist changelist;
        // Each call consumes one record and advances changelistLine, and null ends the loop when
        // the section is used up. It throws IllegalArgumentException if no changelist section was
        // opened.
        while ( (changelist=parseChangelist()) != null ) {
            changelists.add(changelist);
        }
        // Validate raises IllegalArgumentException with this message when no record was found.
        Validate.isTrue(changelists.size() > 0, "No changelists found");
        if (fileSection != null) {
            // File lines belong to the single changelist, so two or more records alongside a file
            // section fail here.
            Validate.isTrue(changelists.size() == 1, "Expecting exactly one changelist in output");
            changelist = changelists.get(0);
            for (String line : fileSection) {
                // Lines that parse rejects with null are logged and skipped.
                SurroundChangelistPath path = SurroundChangelistPath.parse(line);
                if (path != null) {
                    changelist.addPath(path);
                } else {
                    ScmUtils.getLog().debug("Ignoring changelist output: " + line);
                }
            }
        }
        return changelists;
    }

    /**
     * Parses a single line as a whole changelist record by making it the only line of the section;
     * the line must carry id, text and date together.
     */
    SurroundChangelist parseChangelist(String line) {
        changelistSection = new ArrayList<String>();
        changelistSection.add(line);
        return parseChangelist();
    }

    private SurroundChangelist parseChangelist() {
        if (changelistSection == null) {
            throw new IllegalArgumentException("Unable to parse changelist output");
        }
        if (changelistLine >= changelistSection.size()) {
            return null;
        }
        SurroundDateParser parser = null;
        Date date = null;
        List<String> lines = new ArrayList<String>();
        // Lines without a date are gathered as description lines until one parses to a date, and
        // that line closes the record.
        while (changelistLine < changelistSection.size()) {
            String line = changelistSection.get(changelistLine++);
            lines.add(line);
            parser = new SurroundDateParser(line);
            date = parser.parseDate();
            if (date != null) {
                break;
            }
        }
        // Reaching the end of the section without a date throws here.
        Validate.notNull(date, "Error parsing changelist date");
        String username = null;
        String id;
        String description;
        // In a single-line record, id, description and author all come from the trimmed text
        // before the date. "42 builder - fix build" gives id "42", description "builder - fix
        // build" and author "builder".
        if (lines.size() == 1) {
            Matcher m = PATTERN_CHANGELIST_ID.matcher(parser.getPrefix().trim());
            Validate.isTrue(m.matches(), "Changelist id not found");
            id = m.group(1);
            description = m.group(2);
            m = PATTERN_CHANGELIST_USERNAME.matcher(description);
            if (m.matches()) {
                username = m.group(1);
            }
        } else {
            // In a multi-line record, the first line holds the id and the start of the
            // description. Middle lines follow on new lines, and the date line's non-blank prefix
            // closes it. The author comes from the first line only.
            Matcher m = PATTERN_CHANGELIST_ID.matcher(lines.get(0));
            Validate.isTrue(m.matches(), "Changelist id not found");
            id = m.group(1);
            StringBuilder sb = new StringBuilder(m.group(2));
            for (int i = 1; i < lines.size() - 1; ++i) {
                sb.append(SystemUtils.LINE_SEPARATOR).append(lines.get(i));
            }
            if (StringUtils.isNotBlank(parser.getPrefix())) {
                sb.append(SystemUtils.LINE_SEPARATOR).append(parser.getPrefix().trim());
            }
            description = sb.toString();
            // The username pattern needs a word, " - ", then any text, and must match the whole
            // first-line remainder.
            m = PATTERN_CHANGELIST_USERNAME.matcher(m.group(2));
            if (m.matches()) {
                username = m.group(1);
            }
        }
        SurroundChangelist changelist = new SurroundChangelist(clientConfig, id, description, date);
        // An empty or missing username leaves author null.
        if (StringUtils.isNotEmpty(username)) {
            changelist.setAuthor(username);
        }
        return changelist;
    }

    private static boolean isDivider(String line) {
        // The line must start with a dash and hold only dashes and spaces, so "---- ----" is a
        // divider and "-- x" is not.
        return line.startsWith("-") && StringUtils.containsOnly(line, "- ");
    }

    private static boolean isChangelistHeader(String line) {
        return line.startsWith("CL ID");
    }

    private static boolean isFileHeader(String line) {
        return line.startsWith("File");
    }

    private static final int OFFSET_AFTER_CHANGELIST_ID = 1;
    private static final int OFFSET_BEFORE_CHANGELIST_DATE = 2;

    /**
     * Optional leading spaces, a run of digits for the id, one whitespace character, then the rest
     * as text.
     */
    private static final Pattern PATTERN_CHANGELIST_ID =
            Pattern.compile("\\s*(\\d+)\\s(.*)");

    /**
     * Word characters only before " - ", so "build-bot - text" does not match and no author is
     * set.
     */
    private static final Pattern PATTERN_CHANGELIST_USERNAME =
            Pattern.compile("(\\w+) - .*");

    private final SurroundClientConfiguration clientConfig;
    private final String[] output;
    /**
     * Lines between the changelist divider and the file divider, consumed from changelistLine
     * onward.
     */
    private List<String> changelistSection;
    private int changelistLine;
    private List<String> fileSection;
}
