package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.newp4.newcli.CmdException;
import com.welvitro.scm.impl.newp4.newcli.ExeNotFoundException;
import com.welvitro.scm.impl.newp4.newcli.ICmd;
import com.welvitro.scm.impl.newp4.newcli.ICmdRunner;

import java.io.IOException;

/**
 * Runs {@link IScmTextCmd} and {@link IScmStreamCmd} instances through an {@link ICmdRunner}
 * and translates the failures into {@link ScmCommunicationException}s.
 */
public class ScmCmdRunner
{
	private final ICmdRunner runner;
	
	public ScmCmdRunner(ICmdRunner runner)
	{
		this.runner = runner;
	}
	
	public <R> R run(IScmTextCmd<R> cmd) throws ScmCommunicationException
	{
		return run(new ScmTextCmdAdapter(cmd), cmd);
	}
	
	public <R> R run(IScmStreamCmd<R> cmd) throws ScmCommunicationException
	{
		return run(new ScmStreamCmdAdapter(cmd), cmd);
	}
	
	/**
	 * Runs the adapter of cmd; both kinds of command fail the same way.
	 */
	private <R> R run(ICmd adapter, IScmCmd<R> cmd) throws ScmCommunicationException
	{
		try
		{
			runner.run(adapter);
			// result() is read only when runner.run returns normally; a failing handler skips it.
			return cmd.result();
		}
		catch (ScmTextCmdAdapter.ScmCmdException e)
		{
			// The adapters wrap every ScmCommunicationException thrown by a handler in
			// ScmCmdException, so returning the cause rethrows the command's own exception
			// unchanged. This catch must stay ahead of the CmdException catch because
			// ScmCmdException extends CmdException.
			throw (ScmCommunicationException) e.getCause();
		}
		catch(IOException e)
		{
			throw new ScmCommunicationException(e.getMessage(), e);
		}
		catch(ExeNotFoundException e)
		{
			throw new CommandLineExeMissingException(e.getExe(), e.getMessage());
		}
		catch (CmdException e) {
			throw new ScmCommunicationException(e.getMessage(), e);
		}
	}
}
