/*
 * Runs git log HEAD -- on one file, with the path made relative to the working directory. Only the
 * author and date of the newest commit printed are read into a ScmCommitInfoSimple. The date is
 * first parsed with SimpleDateFormat. If that fails, the date's parts are matched by regex and set
 * field by field on a Calendar. getResult returns that info once processStdout has run.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

final class GitCommandLog extends GitCommand implements ICommandLineText {

    private static final Log LOG = LogFactory.getLog(GitCommandLog.class);
    private static final Pattern AUTHOR_PATTERN = Pattern.compile("Author:\\s(\\S*).*$");
    /**
     * Captures the day name, month name, day of month, hour, minute, second and year. The zone
     * offset that follows is ignored.
     */
    private static final Pattern DATE_PARTS_PATTERN = Pattern.compile("Date:\\s*(\\w*)\\s(\\w*)\\s(\\d*)\\s(\\d*):(\\d*):(\\d*)\\s(\\d*).*$");
    private static final Pattern FULL_DATE_PATTERN = Pattern.compile("Date:\\s*(.*)$");
    private final File targetFile;
    private ScmCommitInfoSimple info;

    private enum Months {
        Jan, Feb, Mar, Apr, May, Jun, Jul, Aug, Sep, Oct, Nov, Dec
    }

    private enum Days {
        Sun, Mon, Tue, Wed, Thu, Fri, Sat
    }

    GitCommandLog(final File gitExe, final File gitWorkingDir, final File canonicalizedLocalPath) {
        super(gitExe, gitWorkingDir);
        this.targetFile = canonicalizedLocalPath;
    }

    public List<String> getArgs() {
        // Fixed arguments, built without super.getArgs, so any user arguments are not passed.
        return Arrays.asList("log", "HEAD", "--", getRelativePath());
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
        // A new info object is created on every call, so after any processStdout call getResult is
        // non-null, even when it is empty for short output.
        info = new ScmCommitInfoSimple();

        // Sample output:
        //
        // commit 93fa9e9a292d39afc0db6f5a68ca1bc8364359bc
        // Author: Jane Roe <jane.roe@mail.example>
        // Date:   Wed Dec 29 21:47:40 2010 -0600
        //
        // Did this thing   <-- This is the comment
    	
    	// Be sure there is at least one commit message
    	if (stdout.length < 3) {
    		return;
    	}

        // Fixed positions: only the newest commit's Author and Date lines are read. A merge commit
        // prints a "Merge:" line before them.
        int authorLine = stdout[1].startsWith("Merge:") ? 2 : 1;
        // Group 1 keeps only the first non-space token, so "Author: First Last <...>" yields
        // "First".
        Matcher authorMatcher = AUTHOR_PATTERN.matcher(stdout[authorLine]);
        if (authorMatcher.matches()) {
            info.setAuthor(authorMatcher.group(1));
        }

        // The date line is assumed to follow the author line directly.
        parseDate(stdout[authorLine + 1]);
    }

	private void parseDate(final String dateLine) {
        try {
            Matcher m = FULL_DATE_PATTERN.matcher(dateLine);
            if (!m.matches()) {
                // no date for some reason
                return;
            }
            final String dateString = m.group(1);
            // Parses with the default locale, so English day and month names can fail to parse in
            // other locales and fall through to the backup parser.
            final SimpleDateFormat s = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy Z");
            info.setDate(s.parse(dateString));
        } catch (ParseException e) {
            // Fall back on parsing the individual date parts
            LOG.info("Unable to parse " + dateLine + " with SimpleDateFormat. Using backup parser.", e);
            Matcher m = DATE_PARTS_PATTERN.matcher(dateLine);
            if (m.matches()) {
                // The Calendar starts at the current time, so milliseconds keep their current
                // value and the default time zone applies instead of the offset in the line.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.DAY_OF_WEEK, Days.valueOf(m.group(1)).ordinal());
                // Months ordinals run from 0 for Jan to 11 for Dec, matching Calendar's zero-based
                // months, so Dec gives 11. An unknown name makes valueOf throw
                // IllegalArgumentException, which this method does not catch.
                c.set(Calendar.MONTH, Months.valueOf(m.group(2)).ordinal());
                c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(m.group(3)));
                c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(m.group(4)));
                c.set(Calendar.MINUTE, Integer.valueOf(m.group(5)));
                c.set(Calendar.SECOND, Integer.valueOf(m.group(6)));
                c.set(Calendar.YEAR, Integer.valueOf(m.group(7)));
                info.setDate(c.getTime());
            }
        }
    }

    public IScmCommitInfo getResult() {
        return info;
    }

	private String getRelativePath() {
		// If the result equals the absolute path, it is only logged and then still used.
		String relativePath = PathUtils.getRelativePath(getWorkingDirectory(), targetFile);
        if( relativePath.equals( targetFile.getAbsolutePath() ) ){
            LOG.warn( "Could not determine path relative to " + getWorkingDirectory() + "for checkout " + targetFile.getAbsolutePath() );
        }
        // Turns separators into forward slashes for git's pathspec, so "src\A.java" becomes
        // "src/A.java".
        relativePath = relativePath.replace( '\\', '/' );
		return relativePath;
	}
}
