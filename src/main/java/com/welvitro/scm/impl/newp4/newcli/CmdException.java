package com.welvitro.scm.impl.newp4.newcli;

/**
 * Exception thrown to indicate failures in running a {@link ICmd}
 */
public class CmdException extends Exception {

	static final long serialVersionUID = 3111257727684064814L;

	/**
	 * The cause carries the underlying failure, such as an interrupt or a stream handler's
	 * exception.
	 */
	public CmdException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
