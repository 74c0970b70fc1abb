/*
 * VaultChange is one local file that is pending or checked out in a Vault working folder.
 * getChangeSetFromPath builds the list from one of two sources, chosen by the user's
 * RequireCheckOut option. When the option is off, it uses the changeset listing; when it is on, it
 * uses the checkout listing, filtered by user and path. If neither yields anything, it falls back
 * to the repository file at the path. The version and modification queries resolve the
 * VaultClientFile and WorkingFolder lazily and cache them, and added or deleted items answer
 * without contacting the server.
 */
package com.welvitro.scm.impl.vault;

import VaultClientOperationsLib.ChangeSetItem;
import VaultClientOperationsLib.ChangeSetItem_AddFile;
import VaultClientOperationsLib.ChangeSetItem_Modified;
import VaultClientOperationsLib.ChangeSetItem_Unmodified;
import VaultClientOperationsLib.VaultClientCheckOutItem;
import VaultClientOperationsLib.VaultClientCheckOutUser;
import VaultClientOperationsLib.VaultClientFile;
import VaultClientOperationsLib.VaultClientTreeObject;
import VaultClientOperationsLib.WorkingFolder;

import VaultLib.VaultDateTime;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class VaultChange
{
	private final String localPath;
	private final String repositoryPath;
	private final VaultDateTime vaultDateTime;
	private final IScmCommitInfo.State state;
	/**
	 * This is null for items built from changeset entries; getWorkingFolder fills it in on first
	 * use.
	 */
	private VaultClientFile vaultClientFile;
	/**
	 * This is cached after the first successful lookup and stays null until then.
	 */
	private WorkingFolder workingFolder;

	/**
	 * Used for checkout and repository files, so the path and date come from the file and the
	 * state is always CONTROLLED.
	 */
	private VaultChange(String localPath, VaultClientFile vcf)
	{
		this(localPath, vcf.get_FullPath(), vcf.get_ModifiedDate(), IScmCommitInfo.State.CONTROLLED, vcf);
	}

	// Item types: 0 = modified, 1 = unmodified, 3 = added file; all others are ignored
	private static VaultChange vaultChangeFromChangeSetItem(ChangeSetItem csi)
	{
		ScmUtils.getLog().debug("ChangeSetItem type=" + Integer.toString(csi.get_Type()));
		switch (csi.get_Type())
		{
			case 3:
			{
				ChangeSetItem_AddFile csiaf = (ChangeSetItem_AddFile) csi;
				// Added files get ADDING and no client file, so getVersion returns 0 and
				// isModified returns true without any server lookup.
				return new VaultChange(csiaf.get_DiskFile(), csiaf.get_RepositoryPath(), csi.get_Time(), IScmCommitInfo.State.ADDING, null);
			}

			case 0:
			{
				ChangeSetItem_Modified csim = (ChangeSetItem_Modified) csi;
				// Modified and unmodified entries both become CONTROLLED; whether the file really
				// differs is decided later by isModified asking the working folder.
				return new VaultChange(csim.get_DiskFile(), csim.get_RepositoryPath(), csi.get_Time(), IScmCommitInfo.State.CONTROLLED, null);
			}

			case 1:
			{
				ChangeSetItem_Unmodified csimUnmod = (ChangeSetItem_Unmodified) csi;
				return new VaultChange(csimUnmod.get_DiskFile(), csimUnmod.get_RepositoryPath(), csi.get_Time(), IScmCommitInfo.State.CONTROLLED, null);
			}

			// Other item types yield null, which getChangeSetFromPath logs and skips.
			default:
				return null;
		}
	}

	private VaultChange(String localPath, String repositoryPath, VaultDateTime vaultDateTime, IScmCommitInfo.State state, VaultClientFile vaultClientFile)
	{
		this.localPath = localPath;
		this.repositoryPath = repositoryPath;
		this.vaultDateTime = vaultDateTime;
		this.state = state;
		this.vaultClientFile = vaultClientFile;
	}

	public String getRepositoryPath()
	{
		return repositoryPath;
	}

	public IScmCommitInfo.State getState()
	{
		return state;
	}

	public File getLocalPath()
	{
		return new File(localPath);
	}

	public Date getDate()
	{
		// The stored time is converted to local time before it becomes a Date.
		return VaultUtils.convertVaultDateTime(vaultDateTime.ToLocalTime());
	}

	/**
	 * Resolves the working folder once and caches it, reporting two units of work, one per lookup.
	 * If either lookup fails, it throws and leaves workingFolder null, so the next call retries. A
	 * client file found before the failure stays cached.
	 */
	private WorkingFolder getWorkingFolder(VaultClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (workingFolder == null)
		{
			monitor.beginTask("Find Working Folder for " + localPath, 2);
			try
			{
				if (vaultClientFile == null)
				{
					vaultClientFile = VaultCommands.getVaultClientFileFromPath(clientConfig.getConnection(), localPath);
					if (vaultClientFile == null)
						throw new ScmCommunicationException("Cannot find VaultClientFile for " + localPath);
				}
				monitor.worked(1);
				workingFolder = VaultCommands.getWorkingFolder(clientConfig.getConnection(), vaultClientFile);
				if (workingFolder == null)
					throw new ScmCommunicationException("Cannot find Working Folder for " + localPath);
				monitor.worked(1);
			}
			finally
			{
				// The monitor is closed in finally, so it also ends when a lookup throws.
				monitor.done();
			}
		}
		return workingFolder;
	}

	public long getVersion(VaultClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (state == IScmCommitInfo.State.ADDING ||
				state == IScmCommitInfo.State.DELETING)
			return 0;
		// The target expression is evaluated before the argument, so getWorkingFolder has already
		// filled vaultClientFile when GetDisplayVersion receives it.
		return getWorkingFolder(clientConfig, monitor).GetDisplayVersion(vaultClientFile);
	}

	public boolean isModified(VaultClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (state == IScmCommitInfo.State.ADDING ||
				state == IScmCommitInfo.State.DELETING)
			return true;
		// As in getVersion, the working folder call runs first and guarantees vaultClientFile is
		// set.
		return getWorkingFolder(clientConfig, monitor).IsModified(vaultClientFile);
	}

	@Override
	public String toString()
	{
		// Dumps every field on separate lines, for the debug log in getChangeSetFromPath.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * The progress units add up to 100: 20 for path normalization, 60 for the listing and 20 at
	 * the end.
	 */
	static public List<VaultChange> getChangeSetFromPath(VaultClientConfiguration clientConfig, File path, IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("List changeset for path", 100);

		if (path != null)
		{
			// The path is rewritten into its working folder form. A null result means it lies in
			// no working folder, so an empty list is returned at once.
			String localPrefixedPath = VaultCommands.getNormalizedWorkingFolderPath(clientConfig.getConnection(), path);
			if (localPrefixedPath == null)
			{
				monitor.done();
				return Collections.emptyList();
			} else
				path = new File(localPrefixedPath);
		}

		monitor.worked(20);
		List<VaultChange> changes = new ArrayList<VaultChange>();
		// This server-side user option picks the source of the changes: the changeset listing or
		// the checkout listing.
		boolean requireCheckOut = VaultCommands.getUserOptionBoolean(clientConfig.getConnection(), "RequireCheckOut");
		if (ScmUtils.getLog().isDebugEnabled())
		{
			ScmUtils.getLog().debug("User option RequireCheckOut=" + requireCheckOut);
			ScmUtils.getLog().debug(path == null ? "Finding all Vault checkouts" : "Finding all Vault checkouts in " + path);
		}
		if (!requireCheckOut)
		{
			// A null path asks for the whole changeset rather than the changes under one folder.
			Iterator<ChangeSetItem> iter = VaultCommands.listChangeset(clientConfig.getConnection(), path == null ? null : new String[]{path.getPath()}, new SubProgressMonitor(monitor, 60));
			while (iter.hasNext())
			{
				ChangeSetItem csi = iter.next();
				VaultChange vaultChange = vaultChangeFromChangeSetItem(csi);
				if (vaultChange != null)
					changes.add(vaultChange);
				else
				if (ScmUtils.getLog().isDebugEnabled())
					ScmUtils.getLog().debug("ProcessCommandListChangeSet item ignored: " + csi);
			}
		}
		else
		{
			// The checkout listing is matched by user name, so an empty name fails here with an
			// IllegalArgumentException from Validate.
			Validate.isTrue(StringUtils.isNotEmpty(clientConfig.getUserName()), "No username given in SCM configuration");
			Iterator<VaultClientCheckOutItem> iter = VaultCommands.listCheckouts(clientConfig.getConnection(), new SubProgressMonitor(monitor, 60));
			while (iter.hasNext())
			{
				VaultClientCheckOutItem item = iter.next();
				for (VaultClientCheckOutUser user : item.get_CheckOutUsers())
					if (clientConfig.getUserName().equalsIgnoreCase(user.get_Name()))
					{
						String localPath = user.get_LocalPath();
						ScmUtils.getLog().debug("found VaultCheckOutItem " + localPath);
						// Both paths are lowercased before the parent check, so "C:\Work" and
						// "c:\work\a.txt" compare the same way regardless of case.
						if (path == null || PathUtils.isParentPathIgnoreDriveCase(path.getPath().toLowerCase(), localPath.toLowerCase()))
						{
							VaultClientFile vcf = VaultCommands.getVaultClientFileFromPath(clientConfig.getConnection(), localPath);
							if (vcf != null)
								changes.add(new VaultChange(localPath, vcf));
							else
								ScmUtils.getLog().debug("ProcessCommandListCheckOuts item " + localPath + " was not found");
						}
						else
						{
							ScmUtils.getLog().debug("ProcessCommandListCheckOuts item " + localPath + " was ignored");
						}
					}
			}

		}
		// When a specific path gave no changes, a plain repository file at that path is still
		// returned as a CONTROLLED change. A folder, or anything else that is not a
		// VaultClientFile, adds nothing.
		if (changes.size() == 0 && path != null)
		{
			final VaultClientTreeObject vcto = VaultCommands.getRepoObjectFromPath(clientConfig.getConnection(), path.getAbsolutePath());
			if (vcto instanceof VaultClientFile)
			{
				changes.add(new VaultChange(path.getPath(), (VaultClientFile) vcto));
			}
		}
		monitor.worked(20);

		if (ScmUtils.getLog().isDebugEnabled())
			for (VaultChange change : changes)
				ScmUtils.getLog().debug("including VaultChange: " + change);
		monitor.done();
		return changes;
	}
}
