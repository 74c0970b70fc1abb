/*
 * A version spec that must contain a server path; getRename returns a copy with the path replaced.
 */
package com.welvitro.scm.impl.tfs;

import org.apache.commons.lang.Validate;

public class TfsServerPath extends TfsVersionSpec
{
	public TfsServerPath( String versionSpec )
	{
		super( versionSpec );
		Validate.isTrue( hasServerPath );
	}

	public TfsServerPath getRename( String path )
	{
		final TfsServerPath clone = ( TfsServerPath )clone();
		clone.path = path;
		return clone;
	}
}
