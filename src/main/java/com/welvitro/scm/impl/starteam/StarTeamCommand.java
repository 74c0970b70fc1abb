package com.welvitro.scm.impl.starteam;

import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.impl.common.CommandLineBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for command lines that run the StarTeam <code>stcmd</code> executable.
 *
 */
public abstract class StarTeamCommand extends CommandLineBase
{
	private final File stcmdExe;
	
	public StarTeamCommand(IScmClientConfiguration clientConfig, File stcmdExe) {
		super(clientConfig);
		this.stcmdExe = stcmdExe;
	}

	/* (non-Javadoc)
	 *
	 * @see com.welvitro.cmdline.ICommandLine#getExe()
	 */
	public final String getExe()
	{
		return stcmdExe.getPath();
	}

	/* (non-Javadoc)
	 *
	 * @see com.welvitro.cmdline.ICommandLine#getArgs()
	 */
	public List<String> getArgs()
	{
		// Each call returns a new mutable list, which subclasses extend in place. -x and -nologo
		// precede every stcmd invocation.
		ArrayList args = new ArrayList();
		args.add("-x");
		args.add("-nologo");
		return args;
	}
}
