package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.scm.IScmClientConfiguration;

/**
 * A command line run on behalf of a client configuration.
 */
public interface IScmCommandLine extends ICommandLine
{
	IScmClientConfiguration getClientConfiguration();
}
