package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

/**
 * A file is not under the control of the version control system.
 */
public class ScmUncontrolledFileException extends ScmCommunicationException
{
	private static final long serialVersionUID = 1L;

	public ScmUncontrolledFileException(String message)
	{
		super(message);
	}

	public ScmUncontrolledFileException(IScmSystem system, File file)
	{
		super(file.getAbsolutePath() + " is not under " + system.getName() + " control");
	}
}
