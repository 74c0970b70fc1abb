/*
 * A message-only exception for a user account that lacks read access to a server path.
 */
package com.welvitro.scm;

import com.welvitro.CollabClientException;

public class ScmAccessControlException extends CollabClientException
{
	public ScmAccessControlException(String errorMessage)
	{
		super(errorMessage);
	}

}
