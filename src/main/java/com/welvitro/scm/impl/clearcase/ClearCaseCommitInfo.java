package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.ScmCommitInfoSimple;

import java.util.Date;

/**
 * Commit info of one ClearCase version, as reported by describe. The state is CONTROLLED unless
 * set otherwise; ClearCase versions have no transaction number.
 */
public class ClearCaseCommitInfo extends ScmCommitInfoSimple
{
	private final String version;
	private final String predecessorVersion;

	public ClearCaseCommitInfo( String owner, Date date, String version, String predecessorVersion, String comment )
	{
		this.version = version;
		this.predecessorVersion = predecessorVersion;
		setAuthor( owner );
		setDate( date );
		setComment( comment );
		setState( State.CONTROLLED );
	}

	public String getVersion()
	{
		return version;
	}

	public String getPredecessorVersion()
	{
		return predecessorVersion;
	}
}
