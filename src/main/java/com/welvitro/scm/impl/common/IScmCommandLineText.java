package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ICommandLineText;

/**
 * A client configuration's command line whose output is read as text lines.
 */
public interface IScmCommandLineText extends IScmCommandLine, ICommandLineText
{
}
