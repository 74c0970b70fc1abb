/*
 * Defines the exception for failed version control communication; its three constructors hand a
 * message, a cause or both straight to the CollabClientException superclass.
 */
package com.welvitro.cmdline;

import com.welvitro.CollabClientException;

/**
 * Failure while talking to a version control system.
 */
public class ScmCommunicationException extends CollabClientException
{
	private static final long serialVersionUID = 1L;

	public ScmCommunicationException(String message)
	{
		super(message);
	}

	public ScmCommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ScmCommunicationException(Throwable cause)
	{
		super(cause);
	}
}
