/*
 * Fetches the content of one file version. It runs the Surround get command into a fresh temporary
 * directory, reads the file written there, and then deletes that file and the directory. The
 * command runs from the file's parent directory, names only the file, and its stdout is not used.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class SurroundCommandGet extends SurroundCommand implements IScmCommandLineText {

	private final File localPath;
	private final String version;
	private final String outputDir;

	public SurroundCommandGet(SurroundClientConfiguration clientConfig, File localPath, String version, String outputDir) {
		super(clientConfig, localPath.getParent());
		this.localPath = localPath;
		this.version = version;
		this.outputDir = outputDir;
	}

	public List<String> getArgs() {
		List<String> args = new ArrayList<String>();
		args.add("get");
		addItemSpec(args, localPath.getName());
		args.add("-v" + version);
		// The -d option sends the fetched file to outputDir, which is where getVersionContent
		// looks for it under the temporary directory.
		args.add(formatOption("d", outputDir));
		addServerOptions(args);
		return args;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) {
		// nothing to do
	}

	public static byte[] getVersionContent(SurroundClientConfiguration clientConfig,
			File localPath, String version, int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// Three units of work: one for the command, one for reading the file, and one after
		// cleanup.
		monitor.beginTask("Getting version content from Surround", 3);
		byte[] content = null;
		try {
			File tempDir = null;
			File tempFile = null;
			try {
				tempDir = PathUtils.createTempDir("surroundget", null, null);
				// The expected output file is the temporary directory plus the file's own name.
				tempFile = new File(PathUtils.joinPaths(tempDir.getPath(), localPath.getName(), File.separatorChar));
				SurroundCommandGet cmd = new SurroundCommandGet(clientConfig, localPath, version, tempDir.getPath());
				CommandLine.executeCommandLine(cmd, new SubProgressMonitor(monitor, 1));
				content = Streams.readFile(tempFile, maxContentSize, new SubProgressMonitor(monitor, 1));
			} finally {
				if (tempFile != null) {
					tempFile.delete();
				}
				if (tempDir != null) {
					tempDir.delete();
				}
			}
			monitor.worked(1);
		} catch (IOException e) {
			// IOExceptions from creating the temp directory or reading the file are rethrown as
			// ScmCommunicationException.
			throw new ScmCommunicationException(e);
		}
		monitor.done();
		return content;
	}
}
