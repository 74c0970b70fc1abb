package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ICommandLineBinary;

/**
 * A client configuration's command line whose output is read as raw bytes.
 */
public interface IScmCommandLineBinary extends IScmCommandLine, ICommandLineBinary
{
}
