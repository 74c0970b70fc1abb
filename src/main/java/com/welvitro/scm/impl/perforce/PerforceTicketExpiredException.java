/*
 * A ScmCommunicationException subtype carrying only a message, so callers can catch this case
 * apart from other communication failures.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

public class PerforceTicketExpiredException extends ScmCommunicationException
{
	public PerforceTicketExpiredException(String message) {
		super(message);
	}
}
