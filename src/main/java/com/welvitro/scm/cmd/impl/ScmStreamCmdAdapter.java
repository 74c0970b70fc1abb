/*
 * Forwards each ICmd callback to a wrapped IScmStreamCmd and hands over the raw process streams
 * unchanged. Any ScmCommunicationException thrown by the command is wrapped in
 * ScmTextCmdAdapter.ScmCmdException so it can pass through the CmdException-only ICmd signatures.
 * ScmCmdRunner catches that type and rethrows the original cause. IOException passes through
 * untouched.
 */
package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.scm.impl.newp4.newcli.CmdException;
import com.welvitro.scm.impl.newp4.newcli.ICmd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * This {@link ICmd} implementation adapts an {@link IScmStreamCmd} so that instances
 * of the later can be run using an {@link com.welvitro.scm.impl.newp4.newcli.ICmdRunner}.
 *
 */
public class ScmStreamCmdAdapter implements ICmd {

	/**
	 * Every getter and callback delegates here, so the command's own state holds whatever
	 * ScmCmdRunner later reads through result().
	 */
	private final IScmStreamCmd<?> cmd;
	
	public ScmStreamCmdAdapter(IScmStreamCmd<?> cmd) {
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
	public void handleStdOut(InputStream stdout) throws IOException, CmdException {
		try {
			// The stream is passed as-is, so the command reads raw bytes with no decoding or line
			// splitting.
			cmd.handleStdOut(stdout);
		} catch (ScmCommunicationException e) {
			// The text adapter's exception type is reused because ScmCmdRunner catches exactly
			// that type and casts its cause back. Any other CmdException would fall into the
			// runner's generic branch and be wrapped again instead of rethrown.
			throw new ScmTextCmdAdapter.ScmCmdException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#handleStdErr(java.io.InputStream)
	 */
	public void handleStdErr(InputStream stderr) throws IOException, CmdException {
		try {
			cmd.handleStdErr(stderr);
		} catch (ScmCommunicationException e) {
			throw new ScmTextCmdAdapter.ScmCmdException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#handleStdIn(java.io.OutputStream)
	 */
	public void handleStdIn(OutputStream stdin) throws IOException, CmdException {
		try {
			cmd.handleStdIn(stdin);
		} catch (ScmCommunicationException e) {
			throw new ScmTextCmdAdapter.ScmCmdException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.welvitro.scm.impl.newp4.newcli.ICmd#handleExit(int)
	 */
	public void handleExit(int exitCode) throws CmdException {
		try {
			// Failures at exit take the same wrapping path, so a command rejecting exit code 1
			// surfaces from ScmCmdRunner as its own ScmCommunicationException.
			cmd.handleExit(exitCode);
		} catch (ScmCommunicationException e) {
			throw new ScmTextCmdAdapter.ScmCmdException(e.getMessage(), e);
		}
	}
}
