package com.welvitro;

/**
 * Base of the checked exceptions the client reports to its user.
 */
public class CollabClientException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CollabClientException(String message)
	{
		super(message);
	}

	public CollabClientException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CollabClientException(Throwable cause)
	{
		super(cause);
	}
}
