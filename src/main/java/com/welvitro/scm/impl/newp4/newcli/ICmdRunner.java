package com.welvitro.scm.impl.newp4.newcli;

import java.io.IOException;

/**
 * Interface for calling a command and returning it's results
 * (namely it's exit code);
 *
 */
public interface ICmdRunner {

	/** 
	 * Synchronous method to call a program and wait
	 * for it's exit code.
	 */
	void run(ICmd cmd) throws IOException, CmdException;

}
