/*
 * Runs "git status" and parses its text output in processStdout. The first line gives the current
 * branch, and the following lines are scanned for section headers and file-change lines. Each file
 * change is filed by its state into one of two multimaps: the staged (index) one or the unstaged
 * (working copy) one, depending on which header came last. The getters only read what
 * processStdout stored, so they return null, empty or UNKNOWN until it has run.
 */
package com.welvitro.scm.impl.git;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo.State;
import com.welvitro.util.commons.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

final class GitCommandStatus extends GitCommand implements ICommandLineText {
	/**
	 * Captures the word after "# On branch"; e.g. "# On branch master" gives "master".
	 */
	private static final Pattern BRANCH_PATTERN = Pattern.compile("# On branch\\s*(\\S*)");

	private enum Section { INDEX, WORKINGCOPY, UNTRACKED };
	private static final Pattern INDEX_PATTERN = Pattern.compile("# Changes to be committed:");
	private static final Pattern WORKING_COPY_PATTERN = Pattern.compile("# Changed but not updated:");
	
	/**
	 * Each file pattern must match the whole line, and captures the path as a run of
	 * non-whitespace characters after the label.
	 */
	private static final Pattern ADDED_FILE_PATTERN   = Pattern.compile("#\\s*new file:\\s*(\\S*)");
	private static final Pattern DELETED_FILE_PATTERN  = Pattern.compile("#\\s*deleted:\\s*(\\S*)");
	private static final Pattern MODIFIED_FILE_PATTERN = Pattern.compile("#\\s*modified:\\s*(\\S*)");
	/**
	 * Captures both sides of a rename; e.g. "#  renamed: a.txt -> b.txt" gives a.txt and b.txt.
	 */
	private static final Pattern RENAMED_FILE_PATTERN  = Pattern.compile("#\\s*renamed:\\s*(\\S*)\\s->\\s(\\S*)");
	
	/**
	 * HashMultimap keeps each state/path pair at most once, so a path listed twice under the same
	 * state is stored once.
	 */
	private final Multimap<State, String> filesInIndex = HashMultimap.create();
	private final Multimap<State, String> filesInWorkingCopy = HashMultimap.create();
	private String[] a_saStdout = null;
	private String branch = null;
	
	
	GitCommandStatus (File gitExe, File gitWorkingDir) {
		super(gitExe, gitWorkingDir);
	}

	@Override
	public void processStdout(String[] stdout, IProgressMonitor monitor)
			throws IOException, ScmCommunicationException {
		this.a_saStdout = stdout;
		parseBranch();
		parseFiles();
	}
	
	private void parseFiles() {
		Section currentSection = null;
		
		// Matchers are built once and reset for each line, rather than created per line.
		Matcher addedFileMatcher = ADDED_FILE_PATTERN.matcher("");
		Matcher deletedFileMatcher = DELETED_FILE_PATTERN.matcher("");
		Matcher modifiedFileMatcher = MODIFIED_FILE_PATTERN.matcher("");
		Matcher renamedFileMatcher = RENAMED_FILE_PATTERN.matcher("");
		Matcher indexSectionMatcher = INDEX_PATTERN.matcher("");
		Matcher workingCopySectionMatcher = WORKING_COPY_PATTERN.matcher("");
		
		for( String line : a_saStdout ) {
			// Each line matches at most one pattern, tried in this order, so the first pattern
			// that matches decides how the line is read.
			if( modifiedFileMatcher.reset(line).matches() ) {
				recordChange(currentSection, State.CONTROLLED, modifiedFileMatcher.group(1));
			} else if( addedFileMatcher.reset(line).matches() ) {
				recordChange(currentSection, State.ADDING, addedFileMatcher.group(1));
			} else if( deletedFileMatcher.reset(line).matches() ){
				recordChange(currentSection, State.DELETING, deletedFileMatcher.group(1));
			} else if( renamedFileMatcher.reset(line).matches() ) {
				// A rename is stored as deleting the old path and adding the new one, so "a.txt ->
				// b.txt" puts a.txt under DELETING and b.txt under ADDING in the current section.
				recordChange(currentSection, State.DELETING, renamedFileMatcher.group(1));
				recordChange(currentSection, State.ADDING, renamedFileMatcher.group(2));
			} else if( indexSectionMatcher.reset(line).matches() ) {
				// The section stays in force for all following lines until the other header
				// appears.
				currentSection = Section.INDEX;
			} else if( workingCopySectionMatcher.reset(line).matches() ) {
				currentSection = Section.WORKINGCOPY;
			}
		}
	}
	
	private void recordChange(Section section, State changeType, String filePath) {
		// Changes before any recognized section header are not recorded.
		if( section == null ) {
			return;
		}
		switch(section) {
		case INDEX:
			filesInIndex.put(changeType, filePath);
			break;
		case WORKINGCOPY:
			filesInWorkingCopy.put(changeType, filePath);
			break;
		default:
			break;
		}
	}
	
	private void parseBranch() {
		// This assumes that the "status" information is to do with the
		// normal repo checkout, NOT a detached branch...
		Matcher m = BRANCH_PATTERN.matcher(a_saStdout[0]);
		if( m.matches() ) {
			this.branch = m.group(1);
		}
	}
	
	@Override
	public List<String> getArgs() {
		List<String> args = super.getArgs();
		args.add("status");
		return args;
	}
	
	
	/**
	 * Returns the unparsed output lines joined with "\n".
	 */
	String getResult() {
		return StringUtils.join(a_saStdout, "\n");
	}

	String getBranch() {
		return branch;
	}
	
	Multimap<State, String> getFilesInIndex() {
		return filesInIndex;
	}
	
	Collection<String> getFilesInIndexAdded() {
		return (Collection<String>) ObjectUtils.defaultIfNull(filesInIndex.get(State.ADDING), Collections.<String>emptyList());	
	}
	
	Collection<String> getFilesInIndexDeleted() {
		return (Collection<String>) ObjectUtils.defaultIfNull(filesInIndex.get(State.DELETING), Collections.<String>emptyList());
	}
	
	Collection<String> getFilesInIndexModified() {
		return (Collection<String>) ObjectUtils.defaultIfNull(filesInIndex.get(State.CONTROLLED), Collections.<String>emptyList());
	}
	
	Multimap<State, String> getFilesInWorkingCopy() {
		return filesInWorkingCopy;
	}
	
	/**
	 * Scans every index entry and returns the state of the first one whose path equals the given
	 * path, or UNKNOWN if the path is not staged; working-copy changes are not consulted.
	 */
	public State getIndexedFileState(String path) {
		for( Map.Entry<State, String> entry: filesInIndex.entries() ) {
			if( entry.getValue().equals(path) ) {
				return entry.getKey();
			}
		}
		return State.UNKNOWN;
	}
}
