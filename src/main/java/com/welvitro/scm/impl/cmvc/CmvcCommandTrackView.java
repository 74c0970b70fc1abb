package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs <code>Track -view -defect &lt;name&gt; -release &lt;release&gt;</code>. The first line is
 * <code>name|release|owner|created date|abstract</code>; each further line is a changed file
 * version, <code>path|SID</code>, oldest first.
 */
class CmvcCommandTrackView extends CmvcCommandBase implements IScmCommandLineText
{
	private CmvcTrackInternal track;

	CmvcCommandTrackView(CmvcClientConfiguration config, String defectName, String releaseName)
	{
		super(config, config.getTrackExe());
		addArgs(Arrays.asList("-view", "-defect", defectName, "-release", releaseName));
	}

	/**
	 * @return the track, or null before the command has run
	 */
	public CmvcTrackInternal getTrack()
	{
		return track;
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException
	{
		String[] fields = CmvcOutput.getFields(stdout.length > 0 ? stdout[0] : "", 5);
		List<CmvcOutput.ChangeInfo> changes = new ArrayList<CmvcOutput.ChangeInfo>();
		for (int i = 1; i < stdout.length; i++)
		{
			if (stdout[i].length() > 0)
			{
				String[] change = CmvcOutput.getFields(stdout[i], 2);
				changes.add(new CmvcOutput.ChangeInfo(change[0], change[1]));
			}
		}
		track = new CmvcTrackInternal(fields[0], fields[1], fields[2], CmvcOutput.parseDate(fields[3]), fields[4],
				changes.toArray(new CmvcOutput.ChangeInfo[changes.size()]));
	}
}
