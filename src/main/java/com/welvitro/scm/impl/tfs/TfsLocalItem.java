/*
 * Immutable holder for the local-side fields of one item, filled from the "Local information"
 * block that TfsProperties parses.
 */
package com.welvitro.scm.impl.tfs;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TfsLocalItem
{
	private final String localPath;
	private final String serverPath;
	private final String changeset;
	private final String change;
	private final String type;

	public TfsLocalItem( String localPath, String serverPath, String changeset, String change, String type )
	{
		this.localPath = localPath;
		this.serverPath = serverPath;
		this.changeset = changeset;
		this.change = change;
		this.type = type;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public String getServerPath()
	{
		return serverPath;
	}

	public String getChangeset()
	{
		return changeset;
	}

	/**
	 * Builds a new TfsChangeType from the raw change text on every call.
	 */
	public TfsChangeType getChangeType()
	{
		return new TfsChangeType( change );
	}

	public String getType()
	{
		return type;
	}

	public boolean isValid()
	{
		// An item counts as valid only when its local path is non-empty; the other fields are not
		// checked.
		return StringUtils.isNotEmpty( localPath );
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
	}
}
