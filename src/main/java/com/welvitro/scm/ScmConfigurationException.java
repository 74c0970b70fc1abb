/*
 * An exception for SCM configuration errors, built from a message and optionally the underlying
 * cause.
 */
package com.welvitro.scm;

import com.welvitro.CollabClientException;

public class ScmConfigurationException extends CollabClientException
{
	public ScmConfigurationException(String message)
	{
		super(message);
	}

	public ScmConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
