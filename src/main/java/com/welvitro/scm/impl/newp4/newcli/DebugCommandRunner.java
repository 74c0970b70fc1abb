/*
 * Wraps each command in a decorator that logs, at debug level, its working directory, environment,
 * command line and exit code as the runner asks for them, each tagged with a per-command id. Each
 * stream is staged through a temp file. Output is drained completely, hex-dumped to the log, then
 * replayed to the real command. Input is first written by the command, dumped, then copied to the
 * process. The wrapped command therefore sees stdout and stderr only after the process has closed
 * them.
 */
package com.welvitro.scm.impl.newp4.newcli;

import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.util.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Decorator for an ICmdRunner that logs the contents of the command and any associated 
 * stream.
 *
 */
public class DebugCommandRunner implements ICmdRunner {

	private static final Log LOG = LogFactory.getLog(DebugCommandRunner.class);
	private final ICmdRunner wrapped;

	public DebugCommandRunner(ICmdRunner wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void run(ICmd cmd) throws IOException, CmdException {
		wrapped.run(new DebugCmdWrapper(cmd));
	}
	
	private static class DebugCmdWrapper implements ICmd {

		/**
		 * Shared by all wrappers, so ids run 1, 2, 3 and so on in creation order across threads.
		 */
		private static final AtomicInteger counter = new AtomicInteger(1);
		private final int id = counter.getAndIncrement(); 
		private final ICmd cmd;

		public DebugCmdWrapper(ICmd cmd) {
			this.cmd = cmd;
		}

		private void debug(String tag, Object val) {
			LOG.debug("" + id + " " + tag + ": " + val) ;
		}

		private void debugStream(String tag, File slurp) {
			InputStream in = null;
			try {
				in = new FileInputStream(slurp);

				// Reserves about four characters per file byte for the dump.
				StringBuilder sb = new StringBuilder(4 * (int)slurp.length());
				byte[] buf = new byte[16];
				int off = 0;
				int len = 0;
				// Reads 16-byte rows; a short row occurs only at the end of input, and a row of 0
				// bytes ends the loop.
				while ((len = readFully(buf, in)) > 0) {
					String dump = hexDump(off, buf, len);
					sb.append(dump).append('\n');
					off += len;
				}

				LOG.debug("" + id + " contents of " + tag + ":\n" + sb);
			} catch (IOException e) {
				LOG.debug("error while logging " + tag, e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		private String hexDump(int off, byte[] buf, int len) {
			String offset = Integer.toHexString(off);
			// Left-pads the offset to eight hex digits; e.g. offset 32 gives "20" and then
			// "00000020".
			offset = "00000000".substring(offset.length()) + offset;
			// Only the first len bytes belong to this row; the rest are left from the previous one.
			String hexVals = Hashing.getHexFromBytes(Arrays.copyOf(buf, len), " ", 8);
			return offset + " " + hexVals;
		}

		private int readFully(byte[] buf, InputStream in)
				throws IOException {
			int len = 0;
			int read = 0;
			// Keeps reading until the buffer is full or the stream ends, since a single read may
			// return fewer bytes than requested.
			while (len != buf.length && (read = in.read(buf, len, buf.length - len)) != -1) {
				len += read;
			}
			return len;
		}

		@Override
		public File getWorkingDirectory() {
			File val = cmd.getWorkingDirectory();
			debug("working directory", val);
			return val;
		}

		@Override
		public Map<String, String> getEnvironment() {
			Map<String, String> val = cmd.getEnvironment();
			debug("env", val);
			return val;
		}

		@Override
		public List<String> getCommand() {
			List<String> val = cmd.getCommand();
			debug("command", val);
			return val;
		}

		@Override
		public void setProcess(ICmdProcess process) {
			cmd.setProcess(process);
		}

		@Override
		public void handleStdOut(InputStream stdout) throws IOException,
				CmdException {
			// The temp file name includes the id, e.g. "cmd3debug" followed by a random part and
			// ".stdout".
			File slurp = File.createTempFile("cmd" + id + "debug", ".stdout");
			InputStream slurpIn = null;
			try {
				// Draining first means the log shows all output, even if the wrapped command reads
				// only part of the replay.
				drainToFile(stdout, slurp);
				debugStream("stdout", slurp);
				slurpIn = new FileInputStream(slurp);
				cmd.handleStdOut(slurpIn);
			} finally {
				// The temp file is last read by the replay above, so it goes once that is done.
				IOUtils.closeQuietly(slurpIn);
				slurp.delete();
			}
		}

		private void drainToFile(InputStream stream, File slurp)
				throws FileNotFoundException, IOException {
			OutputStream slurpOut = new FileOutputStream(slurp);
			try {
				IOUtils.copy(stream, slurpOut);
			} finally {
				slurpOut.close();
			}
		}

		@Override
		public void handleStdErr(InputStream stderr) throws IOException,
				CmdException {
			File slurp = File.createTempFile("cmd" + id + "debug", ".stderr");
			InputStream slurpIn = null;
			try {
				drainToFile(stderr, slurp);
				debugStream("stderr", slurp);
				slurpIn = new FileInputStream(slurp);
				cmd.handleStdErr(slurpIn);
			} finally {
				IOUtils.closeQuietly(slurpIn);
				slurp.delete();
			}
		}

		@Override
		public void handleStdIn(OutputStream stdin) throws IOException,
				CmdException {
			File slurp = File.createTempFile("cmd" + id + "debug", ".stdin");
			OutputStream slurpOut = null;
			InputStream slurpIn = null;
			try {
				slurpOut = new FileOutputStream(slurp);
				cmd.handleStdIn(slurpOut);
				// Closing here flushes everything the command wrote before the file is read back;
				// the later closeQuietly then has nothing left to do.
				slurpOut.close();
				debugStream("stdin", slurp);
				slurpIn = new FileInputStream(slurp);
				// The process's stdin is not closed here; under CommandRunner, the stream handler
				// closes it after this method returns.
				IOUtils.copy(slurpIn, stdin);
			} finally {
				// The copy to the process is the last read of the temp file.
				IOUtils.closeQuietly(slurpOut);
				IOUtils.closeQuietly(slurpIn);
				slurp.delete();
			}
		}

		@Override
		public void handleExit(int exitCode) throws CmdException {
			// The exit code is logged before the wrapped command handles it, so it appears even if
			// handleExit throws.
			debug("exit code", exitCode);
			cmd.handleExit(exitCode);
		}
		
		
	}
}
