package com.welvitro.scm.cmd;

/**
 * The running process of a command, handed to the command so it can end the process early.
 */
public interface ICmdProcess
{
	/**
	 * Kills the process.
	 */
	void destroy();
}
