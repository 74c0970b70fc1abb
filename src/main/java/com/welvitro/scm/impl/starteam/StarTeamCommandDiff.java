package com.welvitro.scm.impl.starteam;

import com.welvitro.scm.IScmClientConfiguration;

import java.io.File;
import java.util.List;

/**
 * A command line that runs the <code>diff</code> command of 
 * the <code>stcmd</code> executable.
 *
 */
public class StarTeamCommandDiff extends StarTeamCommand
{
	private final List userArgs;
	
	public StarTeamCommandDiff(IScmClientConfiguration clientConfig, File stcmdExe, List userArgs)
	{
		super(clientConfig,stcmdExe);
		this.userArgs = userArgs;
	}
	/* (non-Javadoc)
	 *
	 * @see com.welvitro.scm.impl.starteam.StarTeamCommand#getArgs()
	 */
	@Override
	public List<String> getArgs()
	{
		List args = super.getArgs();
		// "diff" goes before the base options and the user arguments follow. For example, user
		// args [a] give diff -x -nologo a.
		args.add(0, "diff");
		args.addAll(userArgs);
		return args;
	}
}
