/*
 * Immutable holder for the server-side fields of one item from the properties output.
 * getVersionSpec combines the path, changeset and deletion id into a TfsServerPath.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.scm.ScmUtils;

import java.util.Date;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TfsServerItem
{
	private final String serverPath;
	private final String changeset;
	private final String deletionId;
	private final Date lastModified;
	private final String type;
	private final String fileType;
	private final long size;

	public TfsServerItem( String serverPath, String changeset, String deletionId,
			Date lastModified, String type, String fileType, long size )
	{
		this.serverPath = serverPath;
		this.changeset = changeset;
		this.deletionId = deletionId;
		this.lastModified = lastModified;
		this.type = type;
		this.fileType = fileType;
		this.size = size;
	}

	public String getServerPath()
	{
		return serverPath;
	}

	public String getChangeset()
	{
		return changeset;
	}

	public String getDeletionId()
	{
		return deletionId;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public String getType()
	{
		return type;
	}

	public String getFileType()
	{
		return fileType;
	}

	public long getSize()
	{
		return size;
	}

	/**
	 * Builds a new spec on each call. If the constructor or either add call throws
	 * IllegalArgumentException, a debug message is logged and null is returned.
	 */
	public TfsServerPath getVersionSpec()
	{
		try
		{
			final TfsServerPath path = new TfsServerPath( serverPath );
			path.addChangesetId( getChangeset() );
			path.addDeletionId( getDeletionId() );
			return path;
		}
		catch( IllegalArgumentException e )
		{
			ScmUtils.getLog().debug( "Invalid server item " + this );
			return null;
		}
	}

	public boolean isValid()
	{
		// An item is valid when a spec can be built from it; this builds one and discards it.
		return getVersionSpec() != null;
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
	}
}
