/*
 * Holds the CMVC client settings. Family and release names come from the CmvcSystem environment
 * snapshot, and the Track and File executable paths come from its lookup; each is fetched on first
 * use and then reused. Construction needs both executables to be found. getServerConfiguration
 * chooses a release and stores it, so later getVersion and getChangelist calls use that release.
 * Each server query builds a CmvcCommand object with this configuration and runs it through
 * CommandLine.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CmvcClientConfiguration implements IScmClientConfiguration
{
	/**
	 * Null means not looked up yet; if the lookup itself yields null, the next call looks again.
	 */
	private String familyName = null;
	private String releaseName = null;
	private String trackExe = null;
	private String fileExe = null;

	private static final Log LOG = LogFactory.getLog(CmvcClientConfiguration.class);

	/**
	 * Calling the getters here also resolves and caches both executable paths, so every built
	 * instance has them set.
	 */
	CmvcClientConfiguration() throws ScmConfigurationException
	{
		if (StringUtils.isEmpty(getTrackExe()))
		{
			throw new ScmConfigurationException("cannot find CMVC Track executable");
		}

		if (StringUtils.isEmpty(getFileExe()))
		{
			throw new ScmConfigurationException("cannot find CMVC File executable");
		}
	}

	public CmvcSystem getScmSystem()
	{
		return CmvcSystem.INSTANCE;
	}

	/**
	 * Gives "Family=f1 Release=r2", only one of the two parts when the other is empty, or "" when
	 * both are empty.
	 */
	public String getDisplayableConfiguration()
	{
		StringBuffer s = new StringBuffer();
		if (StringUtils.isNotEmpty(getFamilyName()))
		{
			s.append("Family=").append(getFamilyName());
		}
		if (StringUtils.isNotEmpty(getReleaseName()))
		{
			if (s.length() > 0)
			{
				s.append(' ');
			}
			s.append("Release=").append(getReleaseName());
		}
		return s.toString();
	}

	/**
	 * The release is taken from the revision if it is a CMVC version, else from the checkout's
	 * base version, else from the configured name; an empty result throws.
	 */
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion revision, IScmChangelist atomicChange)
			throws ScmConfigurationException
	{
		String release;
		if (revision instanceof CmvcScmVersion)
		{
			release = ((CmvcScmVersion)revision).getRelease();
		}
		else if (checkout instanceof CmvcLocalCheckout)
		{
			try
			{
				// The base version of a CMVC checkout is cast straight to CmvcScmVersion.
				CmvcScmVersion version = (CmvcScmVersion)checkout.getBaseVersion(new NullProgressMonitor());
				release = version.getRelease();
			}
			catch (ScmCommunicationException e)
			{
				// Only the message of the communication failure is carried into the configuration
				// exception.
				throw new ScmConfigurationException(e.getMessage());
			}
		}
		else
		{
			release = getReleaseName();
		}
		if (StringUtils.isEmpty(release))
		{
			throw new ScmConfigurationException("no CMVC release name available");
		}
		// Storing the chosen release changes what getVersion and getChangelist use afterwards on
		// this instance.
		setReleaseName(release);
		// A missing family name becomes "" in the parameters.
		return new ScmConnectionParameters(StringUtils.defaultString(getFamilyName()), release);
	}

	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
	{
		LOG.debug(getScmSystem().getConfiguration());
	}

	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	public CmvcScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Element 0 of the spec is taken as the relative path and element 1 as the version, the
		// order named by CmvcSystem's version description. The version gets the current time and
		// no author.
		return new CmvcScmVersion(this, getReleaseName(), versionSpec.get(0), versionSpec.get(1));
	}

	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return getTrack(id, getReleaseName(), monitor);
	}

	public CmvcTrack getTrack(String defectName, String releaseName, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// The command has to run before getTrack is read from it.
		CmvcCommandTrackView command = new CmvcCommandTrackView(this, defectName, releaseName);
		CommandLine.executeCommandLine(command, monitor);
		return new CmvcTrack(this, command.getTrack());
	}

	public String getUserName()
	{
		// The cmvc_become variable wins; when it is empty the operating system user name is used.
		return StringUtils.defaultIfEmpty(getScmSystem().getBecome(), SystemUtils.USER_NAME);
	}

	public String getFamilyName()
	{
		if (familyName == null)
		{
			familyName = getScmSystem().getFamily();
		}
		return familyName;
	}

	public String getReleaseName()
	{
		if (releaseName == null)
		{
			releaseName = getScmSystem().getRelease();
		}
		return releaseName;
	}

	void setReleaseName(String releaseName)
	{
		this.releaseName = releaseName;
	}

	final String getTrackExe()
	{
		if (trackExe == null)
		{
			File file = getScmSystem().findCmvcExe(CmvcSystem.CMVC_TRACK_EXE);
			if (file != null)
			{
				trackExe = file.getPath();
			}
		}
		return trackExe;
	}

	final String getFileExe()
	{
		if (fileExe == null)
		{
			File file = getScmSystem().findCmvcExe(CmvcSystem.CMVC_FILE_EXE);
			if (file != null)
			{
				fileExe = file.getPath();
			}
		}
		return fileExe;
	}
}
