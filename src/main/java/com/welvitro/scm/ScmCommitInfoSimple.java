/*
 * Holds commit info as plain mutable fields with no checks or defaults: callers fill each value
 * through its setter, and each getter returns whatever was last stored.
 */
package com.welvitro.scm;

import java.io.Serializable;
import java.util.Date;

/**
 * Commit info filled through setters; each value stays null until set.
 */
public class ScmCommitInfoSimple implements IScmCommitInfo
{
	private String author;
	private String comment;
	private Date date;
	private State state;
	/**
	 * Per IScmCommitInfo this is a String or an Integer, but the setter accepts any Serializable
	 * without checking which.
	 */
	private Serializable atomicTransactionId;

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public State getState()
	{
		return state;
	}

	public void setState(State state)
	{
		this.state = state;
	}

	public Serializable getAtomicTransactionId()
	{
		return atomicTransactionId;
	}

	public void setAtomicTransactionId(Serializable atomicTransactionId)
	{
		this.atomicTransactionId = atomicTransactionId;
	}
}
