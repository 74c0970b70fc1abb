package com.welvitro;

/**
 * A state the client does not expect to reach; unchecked.
 */
public class CollabClientUnexpectedException extends CollabClientRuntimeException
{
	private static final long serialVersionUID = 1L;

	public CollabClientUnexpectedException(String message)
	{
		super(message);
	}

	public CollabClientUnexpectedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
