/*
 * Runs the Surround ls command and parses its listing into SurroundCheckout objects.
 * getModifiedFiles lists a directory recursively with the modified-status filter. getFile lists
 * one existing file from its parent directory. Both store stdout through processStdout and pass it
 * to fromLsOutput. The parser treats the first line, and any line starting with the current
 * repository name, as a server directory. It reads space-indented file lines by finding the date
 * and then a status word before it, maps each server path to a local path through the
 * working-directory info, and stops at the total-files line.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SurroundCommandLs extends SurroundCommand implements ICommandLineText {

	/**
	 * Matches a line such as "  Total listed files:  3" as a whole, capturing the count.
	 */
	private static final Pattern PATTERN_TOTAL_LISTED_FILES = Pattern.compile("\\s+Total listed files:\\s+(\\d+)");
	/**
	 * Matched as token prefixes by isStatusToken, so any token starting with one of these words
	 * counts as a status.
	 */
	private static final String[] STATUS_FIELD_VALUES = { "modified", "current", "unknown", "missing", "old" };

	private final String itemSpec;
	private final boolean findModified;
	private final boolean recursive;
	private String[] result;

	private SurroundCommandLs(SurroundClientConfiguration clientConfig,
			String workingDir, String itemSpec, boolean findModified, boolean recursive) {
		super(clientConfig, workingDir);
		this.itemSpec = itemSpec;
		this.findModified = findModified;
		this.recursive = recursive;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
		result = fixupLines(stdout);
	}

	public List<String> getArgs() {
		List<String> args = new ArrayList<String>();
		args.add("ls");
		if (itemSpec != null) {
			addItemSpec(args, itemSpec);
		}
		if (recursive) {
			args.add("-r");
		}
		if (findModified) {
			args.add("-sm");
		}
		addServerOptions(args);
		return args;
	}

	public static List<IScmLocalCheckout> getModifiedFiles(SurroundClientConfiguration clientConfig, File directory,
			IProgressMonitor monitor) throws ScmCommunicationException {
		try {
			// Canonicalising can throw IOException, which is wrapped below like command failures.
			String workingDir = directory.getCanonicalPath();
			SurroundCommandLs cmd = new SurroundCommandLs(clientConfig, workingDir, null, true, true);
			CommandLine.executeCommandLine(cmd, monitor);
			return fromLsOutput(clientConfig, cmd.result);
		} catch (IOException e) {
			throw new ScmCommunicationException(e);
		}
	}

	public static IScmLocalCheckout getFile(SurroundClientConfiguration clientConfig, File localPath,
			IProgressMonitor monitor) throws ScmCommunicationException {
		// Directories and paths that do not exist return null without running any command.
		if (!localPath.isDirectory() && localPath.exists()) {
			try {
				// Canonicalised so the parent used as the working directory is an absolute,
				// resolved path.
				localPath = localPath.getCanonicalFile();
				SurroundCommandLs cmd = new SurroundCommandLs(clientConfig, localPath.getParent(), localPath.getName(),
						false, false);
				CommandLine.executeCommandLine(cmd, monitor);
				return SmartBearUtils.getFirstObject(fromLsOutput(clientConfig, cmd.result));
			} catch (IOException e) {
				throw new ScmCommunicationException(e);
			}
		}
		return null;
	}

	static int getTotalListedFiles(String line) {
		Matcher m = PATTERN_TOTAL_LISTED_FILES.matcher(line);
		// Returns -1 when the line is not a total line or the number fails to parse, so any value
		// of 0 or more is a real count.
		return m.matches() ? NumberUtils.parseInteger(m.group(1), -1) : -1;
	}

	private static boolean isStatusToken(String token) {
		for (String status : STATUS_FIELD_VALUES) {
			if (token.startsWith(status)) {
				return true;
			}
		}
		return false;
	}

	public static List<IScmLocalCheckout> fromLsOutput(SurroundClientConfiguration clientConfig, String[] output)
			throws ScmCommunicationException {
		List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>(output.length);
		// Fetched once before the loop; this may run the workdir-info command on first use.
		SurroundWorkDirInfo wdi = clientConfig.getWorkingDir(new NullProgressMonitor());
		SurroundServerPath serverDir = null;
		String repository = null;
		for (String line : output) {
			// Any blank line aborts the whole parse; an empty line would otherwise fail at
			// charAt(0) below.
			if (StringUtils.isBlank(line)) {
				throw new ScmCommunicationException("Unexpected blank line in ls output");
			}
			// total files line
			int totalListedFiles = getTotalListedFiles(line);
			if (totalListedFiles >= 0) {
				// The reported total must equal the number of checkouts built, otherwise Validate
				// throws IllegalArgumentException; parsing ends at this line.
				Validate.isTrue(totalListedFiles == checkouts.size());
				break;
			}
			// file path line
			if (serverDir == null || line.startsWith(repository)) {
				serverDir = new SurroundServerPath(line);
				repository = serverDir.getRepository();
				ScmUtils.getLog().debug("Listing files in: " + serverDir);
				continue;
			}

			SurroundCheckout checkout = null;

			// file line
			if (line.charAt(0) == ' ') {
				SurroundDateParser parser = new SurroundDateParser(line);

				// parse date
				Date date = parser.parseDate();
				if (date != null) {
					SurroundUtils.StringPrefixTokenizer tokenizer = new SurroundUtils.StringPrefixTokenizer(parser.getPrefix());
					// parse filename
					String[] tokens = tokenizer.getTokens();
					// Scans tokens from right to left and stops before index 0, so the first token
					// always stays part of the name. At the first status token, the text from
					// getPrefix(i), minus its first character and trailing whitespace, becomes the
					// file name, which lets names contain spaces.
					for (int i = tokens.length - 1; i > 0; i--) {
						if (isStatusToken(tokens[i])) {
							String prefix = StringUtils.substring(tokenizer.getPrefix(i), 1);
							String fileName = StringUtils.stripEnd(prefix, null);
							// Server paths are joined with '/' regardless of the local file
							// separator.
							String serverPath = PathUtils.joinPaths(serverDir.getServerPath(), fileName, '/');
							File localPath = wdi.getLocalPath(serverPath);
							checkout = new SurroundCheckout(clientConfig, localPath, IScmCommitInfo.State.CONTROLLED);
							if (ScmUtils.getLog().isDebugEnabled()) {
								ScmUtils.getLog().debug("Created checkout from ls output: " + checkout);
							}
							break;
						}
					}
				}
			}

			if (checkout != null) {
				checkouts.add(checkout);
			} else {
				// Lines with no parsable date or no status token are logged and skipped.
				ScmUtils.getLog().debug("Ignoring ls output line: " + line);
			}

		}
		return checkouts;
	}
}
