/*
 * Runs the Surround history command for one file and turns its output into version objects.
 * processStdout stores the command's stdout in _result. fromHistoryOutput then reads the header's
 * key/value lines for the full server path and working directory, and hands the lines after the
 * divider to SurroundHistory.parse. It builds one SurroundVersion per parsed entry, in reverse
 * order. getHistory returns the whole list, getVersion the first element, and getChangelistVersion
 * the entry whose changelist description equals a changelist's comment.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.ColumnedFields;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;

public class SurroundCommandHistory extends SurroundCommand implements IScmCommandLineText {

	private final String _itemSpec;
	private final String _version;
	private final int _maxVersions;
	private final Date _date;

	private String[] _result;

	/**
	 * Runs from the file's parent directory and names the file alone; an empty version makes
	 * Validate throw IllegalArgumentException.
	 */
	private SurroundCommandHistory(SurroundClientConfiguration clientConfig, File localPath, String version, int maxVersions) {
		super(clientConfig, localPath.getParent());
		this._itemSpec = localPath.getName();
		this._version = version;
		Validate.isTrue(StringUtils.isNotEmpty(version));
		this._maxVersions = maxVersions;
		this._date = null;
	}

	public List<String> getArgs() {
		List<String> args = new ArrayList<String>();
		args.add("history");
		addItemSpec(args, _itemSpec);
		// Integer.MAX_VALUE means no limit, so no -v range is added and the full history is
		// requested.
		if (_maxVersions < Integer.MAX_VALUE) {
			args.add(getVersionOption(_version, _maxVersions));
		}
		if (_date != null) {
			args.add(getDateOption(_date, _date));
		}
		addServerOptions(args);
		return args;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
		_result = fixupLines(stdout);
	}

	static String getDateOption(Date dateFrom, Date dateTo) {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Both ends are formatted to the day as yyyyMMdd and joined by a colon after -d.
		sb.append("-d").append(format.format(dateFrom)).append(':').append(format.format(dateTo));
		return sb.toString();
	}

	/**
	 * Builds a range ending at the given version that covers at most maxVersions entries. Example:
	 * version "10" with maxVersions 3 gives -v8:10; version "2" with maxVersions 5 gives -v1:2;
	 * maxVersions 0 gives -v10:10.
	 */
	static String getVersionOption(String version, int maxVersions) {
		int versionTo = NumberUtils.parseInteger(version, -1);
		int versionFrom;
		if (maxVersions < 1) {
			versionFrom = versionTo;
		} else if (versionTo > maxVersions) {
			versionFrom = versionTo - maxVersions + 1;
		} else {
			versionFrom = 1;
		}
		return "-v" + versionFrom + ':' + versionTo;
	}

	static List<IScmVersion> fromHistoryOutput(SurroundClientConfiguration clientConfig, String[] output) throws ScmCommunicationException {
		String fullFilePath = null;
		String workingDirectory =  null;
		List<SurroundHistory> history = null;

		// Lines before the first divider are header lines; at the divider the loop stops, and
		// everything after it is parsed as history entries.
		for (int i = 0; i < output.length; i++) {
			if (SurroundHistory.isDividerLine(output[i])) {
				history = SurroundHistory.parse((String[]) ArrayUtils.subarray(output,i + 1,output.length));
				break;
			}
			Pair<String,String> pair = ColumnedFields.parseColonDelimitedPair(output[i]);
			// Lines that are not colon-delimited pairs are logged and skipped, and pairs with
			// other keys are ignored.
			if (pair == null) {
				ScmUtils.getLog().debug("Ignoring unexpected line in output: " + output[i]);
			} else if (StringUtils.equals(pair.getKey(), "Full file path")) {
				fullFilePath = pair.getValue();
			} else if (StringUtils.equals(pair.getKey(), "Working directory")) {
				workingDirectory = pair.getValue();
			}
		}

		// Missing header values or a missing divider raise IllegalArgumentException from Validate,
		// not ScmCommunicationException.
		Validate.isTrue(StringUtils.isNotEmpty(fullFilePath), "Full file path not found in history");
		Validate.isTrue(StringUtils.isNotEmpty(workingDirectory), "Working directory not found in history");
		Validate.notNull(history, "No versions found in history");

		SurroundServerPath serverPath = new SurroundServerPath(fullFilePath);
		// The local path is the reported working directory joined with the file name taken from
		// the server path.
		File localPath = new File(PathUtils.joinPaths(workingDirectory, serverPath.getFileName(), File.separatorChar));

		List<IScmVersion> versions = new ArrayList<IScmVersion>();
		// Iterates from the last parsed entry to the first, so the returned list is the reverse of
		// the parsed order.
		for (int i = history.size() - 1; i >= 0; i--) {
			SurroundHistory h = history.get(i);
			SurroundVersion v = new SurroundVersion(clientConfig, fullFilePath, localPath, h.getVersion());
			v.setCommitInfo(h.getCommitInfo());
			// An empty description is not copied onto the version.
			if (StringUtils.isNotEmpty(h.getChangelistDescription())) {
				v.setChangelistDescription(h.getChangelistDescription());
			}
			versions.add(v);
		}

		return versions;
	}

	public static List<IScmVersion> getHistory(SurroundClientConfiguration clientConfig,
			File localPath, String version, int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {

		SurroundCommandHistory cmd = new SurroundCommandHistory(clientConfig, localPath, version, numVersions);
		CommandLine.executeCommandLine(cmd, monitor);
		// _result is filled by processStdout during executeCommandLine, so it can only be read
		// after that call returns.
		return fromHistoryOutput(clientConfig, cmd._result);
	}

	public static IScmVersion getVersion(SurroundClientConfiguration clientConfig, File localPath, String version,
			IProgressMonitor monitor) throws ScmCommunicationException {
		// maxVersions 1 makes the range -vN:N, so only the requested version is listed.
		SurroundCommandHistory cmd = new SurroundCommandHistory(clientConfig, localPath, version, 1);
		CommandLine.executeCommandLine(cmd, monitor);
		List<IScmVersion> versions = fromHistoryOutput(clientConfig, cmd._result);
		return SmartBearUtils.getFirstObject(versions);
	}

	/**
	 * Versions are checked in the order fromHistoryOutput returns them, and the first whose
	 * description equals the changelist comment wins; StringUtils.equals also treats two nulls as
	 * equal.
	 */
	static SurroundVersion getChangelistVersion(SurroundChangelist changelist, String[] output) throws ScmCommunicationException {
		List<IScmVersion> versions = fromHistoryOutput(changelist.getClientConfiguration(), output);
		for (IScmVersion v: versions) {
			SurroundVersion version = (SurroundVersion) v;
			if (StringUtils.equals(version.getChangelistDescription(), changelist.getComment())) {
				return version;
			}
		}

		ScmUtils.getLog().debug("No version found in history for changelist " + changelist);
		throw new ScmCommunicationException("No version found in history for changelist " + changelist);
	}
}
