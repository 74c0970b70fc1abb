package com.welvitro.scm.impl.cmvc;

import java.util.Date;

/**
 * The facts of a CMVC track as Track -view gives them.
 */
public class CmvcTrackInternal
{
	private final String name;
	private final String releaseName;
	private final String owner;
	private final Date createdDate;
	private final String trackAbstract;
	private final CmvcOutput.ChangeInfo[] changes;

	/**
	 * @param name          The defect or feature name.
	 * @param releaseName   The Release name.
	 * @param owner         The track owner.
	 * @param createdDate   The date the track was created.
	 * @param trackAbstract The abstract of the defect or feature.
	 * @param changes       The file versions of the track, oldest first for each path.
	 */
	public CmvcTrackInternal(String name, String releaseName, String owner, Date createdDate, String trackAbstract,
			CmvcOutput.ChangeInfo[] changes)
	{
		this.name = name;
		this.releaseName = releaseName;
		this.owner = owner;
		this.createdDate = createdDate;
		this.trackAbstract = trackAbstract;
		this.changes = changes;
	}

	public String getName()
	{
		return name;
	}

	public String getReleaseName()
	{
		return releaseName;
	}

	public String getOwner()
	{
		return owner;
	}

	public Date getCreatedDate()
	{
		return createdDate;
	}

	public String getAbstract()
	{
		return trackAbstract;
	}

	public CmvcOutput.ChangeInfo[] getChanges()
	{
		return changes;
	}
}
