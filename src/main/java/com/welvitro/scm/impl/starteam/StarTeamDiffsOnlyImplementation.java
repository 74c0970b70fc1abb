package com.welvitro.scm.impl.starteam;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.diffsonly.DiffsOnlyConfiguration;

import java.io.File;
import java.util.List;

/**
 * Very simple implementation, just makes sure that the diffs only system is using the
 * StarTeamDiffsOnlySystem, and also uses the configured stcmd.exe to obtain diffs
 */
public class StarTeamDiffsOnlyImplementation extends DiffsOnlyConfiguration
{
	private final File stcmdExe;

	/**
	 * Built by StarTeamDiffsOnlySystem.getClientConfiguration from the stcmd path in the options.
	 */
	StarTeamDiffsOnlyImplementation(File stcmdExe)
	{
		this.stcmdExe = stcmdExe;
	}

	public IScmSystem getScmSystem()
	{
		return StarTeamDiffsOnlySystem.INSTANCE;
	}

	/**
	 * Obtains the diffs by running the external <code>stcmd diff</code> command.
	 * @param userArgs
	 * @return the command line running <code>stcmd diff</code> with the given arguments
	 */
	@Override
	public ICommandLine getDiffsCommandLine(List userArgs)
	{
		// This object is passed as the client configuration, and each call builds a new command
		// line over the same stcmdExe.
		return new StarTeamCommandDiff(this, stcmdExe, userArgs);
	}
}
