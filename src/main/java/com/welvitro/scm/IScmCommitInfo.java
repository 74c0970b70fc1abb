package com.welvitro.scm;

import java.io.Serializable;
import java.util.Date;

/**
 * Who committed a change, when, why, and what it did to the file.
 */
public interface IScmCommitInfo
{
	/**
	 * What a change does to a file.
	 */
	enum State
	{
		UNKNOWN,
		UNCONTROLLED,
		CONTROLLED,
		ADDING,
		DELETING,
		BRANCHING,
		INTEGRATING,
		REVERTED,
		ADDEDDIRECTORY
	}

	String getAuthor();

	String getComment();

	Date getDate();

	State getState();

	/**
	 * @return the id of the transaction that committed the change; a String or an Integer as the
	 *         system numbers them
	 */
	Serializable getAtomicTransactionId();
}
