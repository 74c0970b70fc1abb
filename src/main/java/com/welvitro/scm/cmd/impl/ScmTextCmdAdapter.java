package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.io.LineWriter;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.scm.impl.newp4.newcli.CmdException;
import com.welvitro.scm.impl.newp4.newcli.ICmd;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

/**
 * This {@link ICmd} implementation adapts an {@link IScmTextCmd} so that instances
 * of the later can be run using an {@link com.welvitro.scm.impl.newp4.newcli.ICmdRunner}.
 *
 */
public class ScmTextCmdAdapter implements ICmd {

	private IScmTextCmd<?> cmd;
	
	/**
	 * Carries a {@link ScmCommunicationException} through the {@link ICmd} callbacks.
	 */
	public static class ScmCmdException extends CmdException {

		private static final long serialVersionUID = -6426358226280499142L;

		/**
		 * @param message
		 * @param cause
		 */
		public ScmCmdException(String message, ScmCommunicationException cause) {
			// The cause is typed as ScmCommunicationException, so ScmCmdRunner's cast of
			// getCause() holds for every instance built through this constructor.
			super(message, cause);
		}
		
	}
	
	public ScmTextCmdAdapter(IScmTextCmd<?> cmd) {
		this.cmd = cmd;
	}
	
	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#getWorkingDirectory()
	 */
	public File getWorkingDirectory() {
		return cmd.getWorkingDirectory();
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#getEnvironment()
	 */
	public Map<String, String> getEnvironment() {
		return cmd.getEnvironment();
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#getCommand()
	 */
	public List<String> getCommand() {
		return cmd.getCommand();
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#setProcess(com.welvitro.scm.cmd.ICmdProcess)
	 */
	public void setProcess(ICmdProcess process) {
		cmd.setProcess(process);
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#handleStdOut(java.io.InputStream)
	 */
	public void handleStdOut(InputStream output) throws IOException, CmdException {
		try {
			// The wrapper stops the reader chain from closing the process stream when a handler
			// closes its line stream. Reads still pass straight through.
			MultiEncodingReader reader = new MultiEncodingReader(new Uncloseable(output));
			ITypedInputStream<String> stream = new SimpleLineReader(reader,false,true);
			cmd.handleStdOut(stream);
		} catch (ScmCommunicationException e) {
			throw new ScmCmdException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#handleStdErr(java.io.InputStream)
	 */
	public void handleStdErr(InputStream error) throws IOException, CmdException {
		try {
			MultiEncodingReader reader = new MultiEncodingReader(new Uncloseable(error));
			// stderr gets the same uncloseable, multi-encoding line view as stdout.
			ITypedInputStream<String> stream = new SimpleLineReader(reader,false,true);
			cmd.handleStdErr(stream);
		} catch (ScmCommunicationException e) {
			throw new ScmCmdException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#handleStdIn(java.io.OutputStream)
	 */
	public void handleStdIn(OutputStream input) throws IOException, CmdException {
		try {
			// No charset is given, so the platform default encoding is used here, unlike the
			// multi-encoding readers used for stdout and stderr. The stream is not wrapped in
			// Uncloseable, so closing the writer closes the process's stdin. Encoded text reaches
			// the process only after a flush or close.
			OutputStreamWriter writer = new OutputStreamWriter(input);
			// Lines end with "\n" on every platform.
			ITypedOutputStream<String> stream = new LineWriter(writer,"\n");
			cmd.handleStdIn(stream);
		} catch (ScmCommunicationException e) {
			throw new ScmCmdException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#handleExit(int)
	 */
	public void handleExit(int exitCode) throws CmdException {
		try {
			cmd.handleExit(exitCode);
		} catch (ScmCommunicationException e) {
			throw new ScmCmdException(e.getMessage(), e);
		}
	}
	
	/**
	 * A safe-guard against closing the wrapped stream when a typed reader thinks it can
	 * "close" the stream even though the stream is not ours to close.
	 */
	private static final class Uncloseable extends FilterInputStream {
		
		/**
		 * @param in
		 */
		protected Uncloseable(InputStream in) {
			super(in);
		}
		
		/* (non-Javadoc)
		 * @see java.io.FilterInputStream#close()
		 */
		@Override
		public void close() {
			// Do nothing
		}
	}
}
