/*
 * A message-only exception, declared by ScmChangeset's add-versions-by-name methods.
 */
package com.welvitro.scm;

import com.welvitro.CollabClientException;

public class ScmProcessingException extends CollabClientException
{
	public ScmProcessingException(String message)
	{
		super( message );
	}
}
