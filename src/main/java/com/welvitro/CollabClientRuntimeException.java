package com.welvitro;

/**
 * Base of the unchecked exceptions the client reports to its user.
 */
public class CollabClientRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public CollabClientRuntimeException(String message)
	{
		super(message);
	}

	public CollabClientRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
