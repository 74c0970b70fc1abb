package com.welvitro.scm.impl.git;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Lists at most limit commits of a revision, newest first, optionally only those touching the
 * given paths. Each commit is printed as a line of START and the hash, then lines with the
 * parents, the author name, the author time in seconds and the message, which ends with END,
 * followed by the commit's "--raw" lines.
 */
public class GitLogCmd extends GitTextCmd<List<LogEntry>> {
    private static final String START = "\u0001";
    private static final String END = "\u0002";
    private static final String FORMAT = "--format=%x01%H%n%P%n%an%n%at%n%B%x02";

    private final String revspec;
    private final List<File> paths;
    private final int limit;
    private final List<LogEntry> entries = Lists.newArrayList();

    GitLogCmd(String revspec, List<File> paths, int limit) {
        this.revspec = revspec;
        this.paths = paths;
        this.limit = limit;
    }

    public List<String> getCommand() {
        ImmutableList.Builder<String> command = ImmutableList.<String>builder()
                .add(exe, "log", "-n", String.valueOf(limit), FORMAT, "--root").addAll(GitDiffCmd.DIFF_ARGS)
                .add(revspec, "--");
        if (paths != null) {
            for (File path : paths) {
                command.add(path.getPath());
            }
        }
        return command.build();
    }

    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException {
        LogEntry entry = null;
        List<String> rawLines = Lists.newArrayList();
        String line;
        while ((line = stdout.read()) != null) {
            if (line.startsWith(START)) {
                finish(entry, rawLines);
                entry = new LogEntry();
                entry.commit = line.substring(START.length());
                entry.parents = Arrays.asList(StringUtils.split(stdout.read()));
                entry.author = stdout.read();
                entry.date = new Date(Long.parseLong(stdout.read()) * 1000L);
                StringBuilder comment = new StringBuilder();
                while ((line = stdout.read()) != null) {
                    comment.append(StringUtils.removeEnd(line, END)).append('\n');
                    if (line.endsWith(END)) {
                        break;
                    }
                }
                entry.comment = comment.toString().trim();
                entries.add(entry);
            } else if (line.length() > 0) {
                rawLines.add(line);
            }
        }
        finish(entry, rawLines);
    }

    /**
     * Parses the "--raw" lines gathered for the entry and clears them.
     */
    private static void finish(LogEntry entry, List<String> rawLines) throws IOException, ScmCommunicationException {
        if (entry == null) {
            return;
        }
        final Iterator<String> lines = rawLines.iterator();
        entry.diffs = GitDiffCmd.parse(new ITypedInputStream<String>() {
            public String read() {
                return lines.hasNext() ? lines.next() : null;
            }
        });
        rawLines.clear();
    }

    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException {
    }

    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    public List<LogEntry> result() throws ScmCommunicationException {
        return entries;
    }
}
