/*
 * Models an MKS change package that serves as both the changelist and its own commit info. The
 * per-path item lists must be supplied through setItems before getVersions or getLocalCheckouts is
 * called. The first of those calls builds both result lists in loadChanges and caches them. For
 * each path, the last item gives the latest version and the first item's predecessor gives the
 * base. Checked-out items that have a sandbox path become local checkouts; all others become
 * committed versions paired with their base.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.ScmUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksChangePackage implements IScmChangelist, IScmCommitInfo
{
	private final MksClientConfiguration clientConfig;
	private final MksChangePackageNumber id;
	private final String user;
	private final String state;
	private final Date creationDate;
	private final String summary;
	private final String description;
	/**
	 * Null until setItems is called, and loadChanges dereferences it without a check.
	 */
	private Map<String, List<MksCpItem>> itemsByPath;
	/**
	 * A null value means the changes have not been loaded yet; checkouts is filled at the same
	 * time.
	 */
	private List<IScmVersion> versions;
	private List<IScmLocalCheckout> checkouts;

	public MksChangePackage(
			MksClientConfiguration clientConfig,
			String id,
			String user,
			String state,
			Date creationDate,
			String summary,
			String description) {
		this.id = new MksChangePackageNumber(id);
		this.clientConfig = clientConfig;
		this.user = user;
		this.state = state;
		this.creationDate = creationDate;
		this.summary = summary;
		this.description = description;
	}

	@Override
	public MksClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	@Override
	public IScmCommitInfo getCommitInfo()
	{
		return this;
	}

	public String getSummary()
	{
		return summary;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	public String getId()
	{
		return id.toString();
	}

	@Override
	public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException
	{
		// Closed or submitted packages can be read by anyone. Any other state, such as open,
		// admits only the author, compared case-insensitively. For those states the user must be
		// non-null.
		boolean isContentOnServer = "closed".equalsIgnoreCase(state) || "submitted".equalsIgnoreCase(state);
		if (!isContentOnServer && !user.equalsIgnoreCase(getAuthor()))
		{
			throw new ScmAccessControlException(MessageFormat.format("You cannot access local content in {0} belonging to {1}",
					MksSystem.INSTANCE.formatChangelist(getId()), getAuthor()));
		}
	}

	@Override
	public boolean isAtomic()
	{
		return false;
	}

	@Override
	public boolean isPending()
	{
		return true;
	}

	@Override
	public int compareTo(Object o)
	{
		// Throws ClassCastException for anything that is not an MksChangePackage. Ordering follows
		// the package number.
		MksChangePackage cp = (MksChangePackage) o;
		return getChangePackageNumber().compareTo(cp.getChangePackageNumber());
	}

	@Override
	public State getState()
	{
		return State.CONTROLLED;
	}

	@Override
	public String getAuthor()
	{
		return user;
	}

	@Override
	public Date getDate()
	{
		return creationDate;
	}

	@Override
	public String getComment()
	{
		// Prefers the summary and falls back to the description when the summary is null or empty.
		return StringUtils.isNotEmpty(summary) ? summary : description;
	}

	@Override
	public String getAtomicTransactionId()
	{
		return "";
	}

	public MksChangePackageNumber getChangePackageNumber()
	{
		return id;
	}

	@Override
	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException
	{
		loadChanges(monitor);
		return versions;
	}

	@Override
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException
	{
		loadChanges(monitor);
		return checkouts;
	}

	private void loadChanges(IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (versions == null)
		{
			versions = new ArrayList<IScmVersion>();
			checkouts = new ArrayList<IScmLocalCheckout>();
			// Two units of work per path: one for fetching the latest version and one for fetching
			// the base. Paths that are skipped still report both units.
			monitor.beginTask("Enumerating changes in change package " + getId(), itemsByPath.size() * 2);
			for (List<MksCpItem> items : itemsByPath.values())
			{
				if (items == null || items.isEmpty())
				{
					monitor.worked(2);
					continue;
				}

				// The last item in a path's list is treated as the latest and the first as the
				// earliest.
				MksCpItem latestItem = items.get(items.size() - 1);
				MksScmVersion latest = getVersion(clientConfig, latestItem, new SubProgressMonitor(monitor, 1));
				if (latest == null)
				{
					ScmUtils.getLog().debug("Ignoring missing revision " + latestItem);
					monitor.worked(2);
					continue;
				}

				// Local if the latest item is checked out into a sandbox
				boolean isLocal = latestItem.isCheckedOut() && latestItem.member.getLocalPath() != null;

				MksScmVersion base;
				// A single item that is checked out is diffed against itself. With two items where
				// the last is checked out, the base instead comes from the first item's
				// predecessor.
				if (isLocal && items.size() == 1)
				{
					// Diff base is the latest version itself
					base = latest;
					monitor.worked(1);
				}
				else
				{
					MksCpItem earliest = items.get(0);
					String predecessor = earliest.getPredecessor();
					// A base is fetched only when the earliest item has a predecessor and the
					// latest is CONTROLLED. Deletions therefore get a null base.
					if (StringUtils.isNotEmpty(predecessor) && latest.getState() == State.CONTROLLED)
					{
						base = MksScmVersion.getVersion(clientConfig, earliest.member, predecessor, new SubProgressMonitor(monitor, 1));
					}
					else
					{
						base = null;
						monitor.worked(1);
					}
				}

				if (ScmUtils.getLog().isDebugEnabled())
				{
					StringBuilder sb = new StringBuilder();
					if (base == null)
					{
						sb.append("Found latest version with no base ").append(latest);
					}
					else
					{
						sb.append("Found latest version ").append(latest).append(" with base version ").append(base);
					}
					ScmUtils.getLog().debug(sb.toString());
				}

				if (isLocal)
				{
					MksLocalCheckout checkout = new MksLocalCheckout(getClientConfiguration(),
							latest.getLocalPath(), latest.getMember(), base, true);
					if (ScmUtils.getLog().isDebugEnabled())
					{
						ScmUtils.getLog().debug(String.format("Adding checkout to change package %s: %s", getId(), checkout));
					}
					checkouts.add(checkout);
				}
				else
				{
					ScmMultiVersionChange.ScmVersionWithBase version = new ScmMultiVersionChange.ScmVersionWithBase(latest, base);
					if (ScmUtils.getLog().isDebugEnabled())
					{
						ScmUtils.getLog().debug(String.format("Adding committed version to change package %s: %s", getId(), version));
					}
					versions.add(version);
				}
			}
			monitor.done();
		}
	}

	/**
	 * Dropped items, and revisions that report ScmUncontrolledFileException, become a synthetic
	 * DELETING version carrying the item's date and empty strings.
	 */
	static MksScmVersion getVersion(MksClientConfiguration clientConfig, MksCpItem item, IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (!item.isDrop())
		{
			try
			{
				return MksScmVersion.getVersion(clientConfig, item.member, item.getRevision(), monitor);
			}
			catch (ScmUncontrolledFileException e)
			{
				ScmUtils.getLog().debug("Ignoring " + e.getMessage());
			}
		}

		// Dropped or uncontrolled items are treated as deletions
		return new MksScmVersion(clientConfig, item.member, item.getRevision(), State.DELETING, item.date, "", "");
	}

	/**
	 * Stores the map itself without copying it, so later changes by the caller are visible here.
	 */
	void setItems(Map<String, List<MksCpItem>> itemsByPath)
	{
		this.itemsByPath = itemsByPath;
	}

	Collection<List<MksCpItem>> getRevisionsByPath()
	{
		// Only the view is read-only; the lists inside it can still be modified.
		return Collections.unmodifiableCollection(itemsByPath.values());
	}

	List<MksCpItem> getRevisionsByPath(final String path)
	{
		// Returns null for a path with no items.
		return itemsByPath.get(path);
	}

	@Override
	public String toString()
	{
		// Reflection-based, so every field is printed, including the loaded lists.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
