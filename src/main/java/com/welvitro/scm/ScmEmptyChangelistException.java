/*
 * Signals that a changelist has no changes, using the SCM system's own format for the changelist
 * id in the message.
 */
package com.welvitro.scm;

import com.welvitro.CollabClientException;

public class ScmEmptyChangelistException extends CollabClientException
{
	public ScmEmptyChangelistException(IScmChangelist changelist)
	{
		super( "Changelist " + changelist.getClientConfiguration().getScmSystem().formatChangelist( changelist.getId() ) + " contains no changes" );
	}
}
