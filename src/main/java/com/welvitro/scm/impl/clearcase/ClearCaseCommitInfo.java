package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.IScmCommitInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * Commit info of one ClearCase version, as reported by describe. The state is CONTROLLED unless
 * set otherwise.
 */
public class ClearCaseCommitInfo implements IScmCommitInfo
{
	private final String owner;
	private final Date date;
	private final String version;
	private final String predecessorVersion;
	private final String comment;
	private State state = State.CONTROLLED;

	public ClearCaseCommitInfo( String owner, Date date, String version, String predecessorVersion, String comment )
	{
		this.owner = owner;
		this.date = date;
		this.version = version;
		this.predecessorVersion = predecessorVersion;
		this.comment = comment;
	}

	public String getVersion()
	{
		return version;
	}

	public String getPredecessorVersion()
	{
		return predecessorVersion;
	}

	public String getAuthor()
	{
		return owner;
	}

	public Date getDate()
	{
		return date;
	}

	public String getComment()
	{
		return comment;
	}

	public State getState()
	{
		return state;
	}

	public void setState( State state )
	{
		this.state = state;
	}

	/**
	 * ClearCase versions have no transaction number.
	 */
	public Serializable getAtomicTransactionId()
	{
		return null;
	}
}
