package com.welvitro.scm.impl.newp4.newcli;

/**
 * Exception thrown when the executable for a command cannot be found
 * 
 */
public class ExeNotFoundException extends CmdException {

	/**
	 * The executable as given in the first element of the command list.
	 */
	private final String exe;

	private static final long serialVersionUID = -5118868667552305994L;

	public ExeNotFoundException(String exe, String msg, Throwable cause) {
		super(msg, cause);
		this.exe = exe;
	}

	public String getExe() {
		return exe;
	}
}
