/*
 * Singleton diffs-only system that reports StarTeam's name, its token "starteam" with alias "st",
 * and its vendor. getClientConfiguration builds a StarTeamDiffsOnlyImplementation from the
 * configured stcmd executable, which then produces stcmd diff command lines.
 */
package com.welvitro.scm.impl.starteam;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.diffsonly.DiffsOnlySystem;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The Diffs-Only-System for StarTeam.
 *
 */
public class StarTeamDiffsOnlySystem extends DiffsOnlySystem
{
	public static final String TOKEN = "starteam";
	/**
	 * StarTeamDiffsOnlyImplementation.getScmSystem also returns this shared instance.
	 */
	public static final StarTeamDiffsOnlySystem INSTANCE = new StarTeamDiffsOnlySystem();

	/**
	 * Being private keeps INSTANCE the only object of this class.
	 */
	private StarTeamDiffsOnlySystem() {
		// Prevent other instances
	}

	/* (non-Javadoc)
	 *
	 * @see com.welvitro.scm.impl.diffsonly.DiffsOnlySystem#getName()
	 */
	public String getName()
	{
		return "StarTeam";
	}

	/* (non-Javadoc)
	 *
	 * @see com.welvitro.scm.impl.diffsonly.DiffsOnlySystem#getToken()
	 */
	public String getToken()
	{
		return TOKEN;
	}

	/* (non-Javadoc)
	 *
	 * @see com.welvitro.scm.impl.diffsonly.DiffsOnlySystem#getTokenAliases()
	 */
	public Set<String> getTokenAliases()
	{
		// Accepted in addition to TOKEN.
		return Collections.singleton("st");
	}

	/* (non-Javadoc)
	 *
	 * @see com.welvitro.scm.impl.diffsonly.DiffsOnlySystem#getVendorName()
	 */
	public String getVendorName()
	{
		return "Borland";
	}

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException
	{
		// Builds a new configuration on each call from only the stcmd executable in options;
		// askUser and monitor are not read.
		return new StarTeamDiffsOnlyImplementation(options.getStcmdExe());
	}
}
