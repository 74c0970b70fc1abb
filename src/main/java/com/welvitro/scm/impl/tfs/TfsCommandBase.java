package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ICommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Builds and runs one tf command. Arguments are ordered as command, items, /noprompt, optional
 * login, then options.
 */
public abstract class TfsCommandBase implements ICommandLine {

	/**
	 * Stop-after values at or above this limit are not passed to tf.
	 */
	private static final int MAX_VERSIONS = Integer.MAX_VALUE - 1000;

	/**
	 * Error Text
	 */
	private static final String UNABLE_TO_FIND_SCRIPT = "Unexpected output from Team Foundation command line script";

	private static final String SERVER_UNKNOWN_ERROR = "Unable to determine the source control server.";

	private static final String DEFAULT_TF_EXECUTABLE = "tf";

	/**
	 * Constructor
	 * @param clientConfig - the configuration
	 * @param command - the command
	 */
	public TfsCommandBase(TfsClientConfiguration clientConfig, String command) {
		this.clientConfig = clientConfig;
		this.command = command;
	}

	/**
	 * inheriting commands can override this to provide additional environment
	 * variables
	 *
	 * @return a Map of variable names to their values, for this invocation;
	 *         otherwise, null
	 */
	public Map<String, String> getAdditionalEnvironmentVariables() {
		return null;
	}

	/**
	 * getter for the base command
	 * @return String representation of base command
	 */
	public String getCommand() {
		return command;
	}

	@Override
	public List<String> getArgs() {
		final List<String> options = tfsOptions.getList();

		// The extra 3 covers the command, /noprompt and the login option.
		List<String> args = new ArrayList<String>(3 + options.size() + items.size());
		args.add(command);
		args.addAll(items);
		args.add(TfsOptions.decorateOption("noprompt"));
		String login = clientConfig.getLoginParameters();
		if (StringUtils.isNotEmpty(login)) {
			args.add(TfsOptions.decorateOption("login:" + login));
		}
		args.addAll(options);

		// Counts the executable, one space, and the arguments joined by single spaces, without any
		// quoting. Below 2048 characters the arguments are passed directly.
		final int len = getExe().length() + 1 + StringUtils.join(args.iterator(), ' ').length();
		if (len < 2048) {
			return args;
		}

		// The script is written once per command object and reused by later calls.
		if (scriptFile == null) {
			PrintWriter writer = null;
			try {
				StringBuilder script = new StringBuilder();
				script.append(command);
				for (String item : items) {
					script.append(' ').append(Strings.conditionalQuote(item));
				}
				for (String option : args.subList(1 + items.size(), args.size())) {
					script.append(' ').append(option);
				}
				scriptFile = PathUtils.createTempFile("ccollab.tfs.script", ".tfc");
				writer = new PrintWriter(new FileWriter(scriptFile));
				writer.println(script.toString());
			} catch (Exception e) {
				ScmUtils.getLog().debug("Error " + e.getMessage() + " generating TFS script");
				// Any failure while writing the script makes getArgs return null.
				return null;
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
		args.clear();
		// Replaces every argument with "@" and the script path. tf then echoes the command first,
		// which filterScriptOutput removes.
		args.add("@" + Strings.conditionalQuote(scriptFile.getAbsolutePath()));
		return args;
	}

	public String getExe() {
		if (clientConfig.getExe() != null) {
			return clientConfig.getExe().getPath();
		}
		return DEFAULT_TF_EXECUTABLE;
	}

	private boolean usingDefaultExe() {
		// Auto-detection is tried only when the executable is the bare default "tf", compared
		// without regard to case.
		return DEFAULT_TF_EXECUTABLE.equalsIgnoreCase(getExe());
	}

	public String getStdin() {
		return null;
	}

	/**
	 * Default implementation returns null.
	 *
	 * @return null for default behavior
	 */
	public Charset getIOCharset() {
		return null;
	}

	/**
	 * return working directory where the command should be executed. Returns
	 * null by default.
	 *
	 * @return The working directory where the command should be executed.
	 * @see ICommandLine#getWorkingDirectory()
	 */
	public File getWorkingDirectory() {
		return workingDir;
	}

	/**
	 * sets the working directory for the command
	 *
	 * @param dir
	 *            - directory where command should be run from
	 */
	void setWorkingDirectory(File dir) {
		this.workingDir = dir;
	}



	/**
	 * processes anything that was written to stderr.
	 */
	public void processStderr(String stderr[])
			throws IOException, ScmCommunicationException {
		this.stderr = stderr;
	}

	/**
	 * retrieve the Error output written to stderr
	 *
	 * @return The string array containing the stderr output.
	 */
	public String[] getError() {
		return stderr;
	}



	/**
	 * adds an item to the collection of Item Specifications for the command
	 * @param file String representation of the file
	 */
	public void addItem(String file) {
		items.add(file);
	}

	/**
	 * adds an item to the collection of Item Specifications for the command
	 * @param list List of items to be added
	 */
	public void addItems(List<String> list) {
		items.addAll(list);
	}

//  ============= Options ==================================

	/**
	 * adds a single option to the collection of Options for the command
	 * @param key The Option key, exactly as written in the TfsOptions list
	 */
	private void addOption(String key) {
		tfsOptions.add(key);
	}

	/**
	 * adds a single option to the collection of Options for the command
	 * @param key The Option key, exactly as written in the TfsOptions list
	 * @param value Value to associate with the option
	 */
	private void addOption(String key, String value) {
		tfsOptions.addOption(key, value);
	}

	/**
	 * adds a single Path option to the collection of Options for the command
	 * @param key The Option key, exactly as written in the TfsOptions list
	 * @param value Value to associate with the option
	 */
	private void addPathOption(String key, String value) {
		tfsOptions.addPathOption(key, value);
	}

	/**
	 * Set collection option
	 * @param value - String representation of value
	 * Note this is package scope.
	 */
	void collectionOption(String value) {
		addOption("collection", value);
	}

	/**
	 * Set Comment Option
	 * Add a comment. If the length is >= 64 characters, or it contains other
	 * than word characters, spaces and tabs, the comment is written into a temp
	 * file for the duration of the operation. file will be deleted when the
	 * command is executed
	 *
	 * @param comment
	 *            - String representation of value
	 */
	public void commentOption(String comment) throws IOException {
		// A comment of 64 or more characters, or one containing anything other than word
		// characters, spaces and tabs, goes to a temp file passed as a path. An empty comment
		// matches and is passed inline. A null comment throws NullPointerException.
		if (comment.length() >= 64
				|| !PATTERN_ALPHANUMERIC_TAB.matcher(comment).matches()) {
			PrintWriter writer = null;
			try {
				// This file is deleted by disposeTemporaries once execute finishes.
				commentFile = PathUtils.createTempFile("ccollab.tfs.comment",".tmp");
				writer = new PrintWriter(new FileWriter(commentFile));
				writer.println(comment);
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
			ScmUtils.getLog().debug("Created TFS file for comment: \"" + comment + "\"");
			comment = commentFile.getAbsolutePath();
			addPathOption("comment", comment);
		} else {
			addOption("comment", comment);
		}
	}

	/**
	 * adds either a ServerOption or a CollectionOption to the command, based on
	 * the passed-in TfsConnection; does nothing when passed null.
	 *
	 * @param connection
	 *            The TFS server or collection information for the command
	 */
	public void connectionOption(TfsConnection connection) {
		// no connection supplied ==> omit the option
		if (connection != null) {
			if (connection.isCollection()) {
				collectionOption(connection.getServerSpec());
			} else {
				serverOption(connection.getServerSpec());
			}
		}
	}

	/**
	 * Set (/)Console option
	 */
	public void consoleOption() {
		addOption("console");
	}

	/**
	 * Set (/)Folders option
	 */
	public void foldersOption() {
		addOption("folders");
	}

	/**
	 * Set (/)format:brief option
	 */
	public void formatBriefOption() {
		addOption("format:brief");
	}

	/**
	 * Set (/)format:detailed option
	 */
	public void formatDetailedOption() {
		addOption("format:detailed");
	}

	/**
	 * Set (/)latest option
	 */
	public void latestOption() {
		addOption("latest");
	}

	/**
	 * Set login option if needed
	 * @param authentication String spec of credentials
	 */
	public void loginOption(String authentication) {
		addOption("login", authentication);
	}

	/**
	 * Set Notes option
	 * @param value - String representation of value
	 */
	public void notesOption(String value) {
		addOption("notes", value);
	}

	/**
	 * Set Notefile option
	 * @param value - String representation of value
	 */
	public void notefileOption(String value) {
		addPathOption("notefile", value);
	}

	/**
	 * Set Override option
	 * @param value - String representation of value
	 */
	public void overrideOption(String value) {
		addOption("override", value);
	}

	/**
	 * Set Owner option
	 * @param owner - String representation of value
	 */
	public void ownerOption(String owner) {
		addOption("owner", owner);
	}

	/**
	 * Set (/)Recursive option
	 */
	public void recursiveOption() {
		addOption("recursive");
	}

	/**
	 * serverOption sets the server on which the workspace is located
	 * Package scope because used only by connectionOption.
	 */
	void serverOption(String value) {
		addOption("server", value);
	}

	/**
	 * Set Shelveset option
	 * @param value - String representation of value.
	 */
	public void shelvesetOption(String value) {
		addOption("shelveset", value);
	}

	/**
	 * Set (/)stopafter option
	 * @param stopAfter Maximum number of results; omitted when not below MAX_VERSIONS.
	 */
	public void stopAfterOption(int stopAfter) {
		if (stopAfter < MAX_VERSIONS) {
			addOption("stopafter", Integer.toString(stopAfter));
		}
	}

	/**
	 * Set Version option
	 * @param value - String representation of value
	 */
	public void versionOption(String value) {
		addOption("version", value);
	}

	/**
	 * Set work space directory
	 * @param value - String representation of value
	 */
	public void workspaceOption(String value) {
		addOption("w", value);
	}

	File getScriptFile() {
		return scriptFile;
	}


	File getCommentFile() {
		return commentFile;
	}

	void disposeTemporaries() {
		if (scriptFile != null) {
			scriptFile.delete();
		}
		if (commentFile != null) {
			commentFile.delete();
		}
	}

	private void reset() {
		// Clears output captured by the failed first attempt so it does not mix with the retry's
		// output.
		if (this instanceof TfsCommandText) {
			((TfsCommandText)this).stdout = null;
		}
		stderr = null;

	}

	public int execute(IProgressMonitor monitor) throws ScmCommunicationException, CommandLineExeMissingException {
		int status = 0;

		try {
			status = CommandLine.executeCommandLine(this, monitor);
		}
		catch (CommandLineExeMissingException e) {
			// A missing configured executable is rethrown, because only the default name triggers
			// detection.
			if (!usingDefaultExe()) {
				throw e;
			}

			// try to detect the Tfs executable and re-execute
			String tf = TfsUtil.detectTfsExe();

			if (tf == null) {
				throw e;
			}

			// Changes the shared client configuration, so later commands also use the detected
			// path.
			clientConfig.setExe(new File(tf));

			//we want to reuse the command object, so we reset internal state
			reset();

			// The retry reports no progress.
			status = CommandLine.executeCommandLine(this, new NullProgressMonitor());
		}
		finally {
			// Temporary files are removed after any returned status, and when execution throws.
			disposeTemporaries();
		}
		// Status 0 and 1 are returned, as are negative values. Status 2 raises AssertionError. Any
		// status of 3 or more, including 100, raises ScmCommunicationException with the stderr
		// lines joined by CRLF, or "Error status N" when stderr is empty.
		if (status == 2) {
			throw new AssertionError(
			"Unrecognized Team Foundation command");
		} else if (status < 2) {
			if (status == 1) {
				ScmUtils.getLog().info("Partial success status code 1");
			}
			return status;
		} else {
			if (status != 100) {
				ScmUtils.getLog().debug("Unrecognized status code " + status);
			}
			String errorMsg = ArrayUtils.isEmpty(getError()) ? "Error status " + status
					: StringUtils.join(getError(), "\r\n");
			ScmUtils.getLog().error(errorMsg);
			throw new ScmCommunicationException(errorMsg);
		}
	}

	/**
	 * When tf runs a script, its output starts with the echoed script command.
	 * Skips leading line breaks and that first line, and returns the remainder
	 * of the buffer.
	 *
	 * @param stdout
	 *            raw output bytes to process
	 * @return the output following the echoed command line
	 */
	protected byte[] filterScriptOutput(byte[] stdout) throws ScmCommunicationException {
		int i = 0;
		// skip initial CR/LF
		while (i < stdout.length) {
			if (stdout[i]=='\r' || stdout[i]=='\n') {
				i++;
				continue;
			}
			break;
		}
		// Drops everything up to and including the first line feed. For example, "\r\ncmd\nout"
		// gives "out". Without a line feed, it throws.
		while (i < stdout.length) {
			if (stdout[i++]=='\n'){
				return ArrayUtils.subarray(stdout, i, stdout.length);
			}
		}
		throw new ScmCommunicationException(UNABLE_TO_FIND_SCRIPT);
	}

	protected String[] filterScriptOutput(String[] stdout) throws ScmCommunicationException {
		String line;
		int i = 0;
		// Skips at most one leading blank line. The next line must contain the command name, or it
		// throws.
		if (i<stdout.length) {
			if (StringUtils.isBlank(stdout[0])) {
				++i;
			}
		}
		if (i < stdout.length) {
			line = stdout[i];
			if (StringUtils.indexOf(line, getCommand()) >= 0) {
				return (String[]) ArrayUtils.subarray(stdout, i + 1, stdout.length);
			}
		}
		throw new ScmCommunicationException(UNABLE_TO_FIND_SCRIPT);
	}

	/**
	 * return true if the command failed because the specified connection string
	 * specified an invalid server to which we are connected.
	 *
	 * @return true if the stderr indicates "bogus" connection
	 */
	protected boolean isServerUnknownError() {
		return isError(SERVER_UNKNOWN_ERROR);
	}

	private boolean isError(String error) {
		// Only the first stderr line is checked, and only as a prefix.
		return !ArrayUtils.isEmpty(getError())
				&& getError()[0].startsWith(error);
	}

	/**
	 * Default(local) working directory.
	 */
	protected File workingDir = null;

	private final TfsClientConfiguration clientConfig;
	private final String command;
	/**
	 * lines written to stderr by the command
	 */
	private String[] stderr = null;

	/**
	 * TFS command options.
	 */
	private final TfsOptions tfsOptions = new TfsOptions();

	/**
	 * list of items (item specifications) to be processed by the TF command
	 */
	private final List<String> items = new ArrayList<String>();

	/**
	 * our temporary script file
	 */
	private File scriptFile = null;

	/**
	 * our temporary Comment file
	 */
	private File commentFile = null;

	/**
	 * Compiled regular expression string to determine if a comment is
	 * alphanumeric with space or tab to determine if a comment must be written
	 * to a temporary file.
	 */
	private static final Pattern PATTERN_ALPHANUMERIC_TAB = Pattern
			.compile("([ \\t\\w]*)");

}
