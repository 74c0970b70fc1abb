package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.impl.common.CommandLineBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for cleartool command lines. The argument list is kept here and can be filled by a
 * subclass constructor; subclasses may also override getArgs.
 */
public abstract class ClearCaseCommandLineBase extends CommandLineBase
{
	private final List<String> args = new ArrayList<String>();

	public ClearCaseCommandLineBase( ClearCaseClientConfiguration clientConfig )
	{
		super( clientConfig );
	}

	@Override
	public ClearCaseClientConfiguration getClientConfiguration()
	{
		return ( ClearCaseClientConfiguration ) super.getClientConfiguration();
	}

	public String getExe()
	{
		return getClientConfiguration().getCleartoolExe();
	}

	public List<String> getArgs()
	{
		return args;
	}
}
