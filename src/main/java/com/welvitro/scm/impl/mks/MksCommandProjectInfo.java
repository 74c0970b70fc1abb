/*
 * Builds the argument list projectinfo --quiet --attributes and keeps the raw stdout lines
 * unparsed as the result array. getResults returns null until processStdout has run, and
 * afterwards returns that same array.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

class MksCommandProjectInfo extends MksCommand implements IScmCommandLineText
{
	private String[] results;

	public MksCommandProjectInfo(MksClientConfiguration clientConfig)
	{
		super(clientConfig);
	}

	public String[] getResults()
	{
		return results;
	}

	public List<String> getArgs()
	{
		List args = new ArrayList();
		args.add("projectinfo");
		args.add("--quiet");
		args.add("--attributes");
		return args;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
	{
		results = stdout;
	}
}
