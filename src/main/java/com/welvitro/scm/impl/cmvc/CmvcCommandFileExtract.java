package com.welvitro.scm.impl.cmvc;

import com.welvitro.scm.impl.common.IScmCommandLineBinary;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs <code>File -extract &lt;path&gt; -release &lt;release&gt; -version &lt;SID&gt; -stdout</code>,
 * which writes the content of one file version to stdout. The content is cut at maxContentSize
 * bytes.
 */
class CmvcCommandFileExtract extends CmvcCommandBase implements IScmCommandLineBinary
{
	private final int maxContentSize;
	private byte[] output;

	CmvcCommandFileExtract(CmvcClientConfiguration config, String relativePath, String version, String release, int maxContentSize)
	{
		super(config, config.getFileExe());
		this.maxContentSize = maxContentSize;
		addArgs(Arrays.asList("-extract", relativePath, "-release", release, "-version", version, "-stdout"));
	}

	/**
	 * @return the content, or null before the command has run
	 */
	public byte[] getOutput()
	{
		return output;
	}

	public void processStdout(byte[] stdout, IProgressMonitor monitor)
	{
		output = stdout.length > maxContentSize ? ArrayUtils.subarray(stdout, 0, maxContentSize) : stdout;
	}
}
