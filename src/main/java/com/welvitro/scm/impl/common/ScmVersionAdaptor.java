/*
 * Adapts an IScmVersion so that it can be used both as a file revision and as its own server path.
 * Almost every call forwards to the wrapped version. The static getAdaptor factories are the only
 * way to build one, because the constructor is private. They return null for null input and reuse
 * an object that is already an adaptor, so wrappers never nest. History lookups through the
 * server-path interface rebuild the wrapped version's history as a new list of adaptors.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.IScmServerPath;
import com.welvitro.scm.IScmVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmVersionAdaptor implements IScmFileRevision, IScmServerPath, IScmVersion
{
	private final IScmVersion version;

	public static ScmVersionAdaptor getAdaptor( IScmVersion version )
	{
		// A null version maps to null, so a null entry in either bulk form leaves a null slot in
		// the result.
		if( version == null )
			return null;

		if( version instanceof ScmVersionAdaptor )
		{
			// An existing adaptor is returned as is instead of being wrapped a second time.
			return ( ( ScmVersionAdaptor )version );
		}

		return new ScmVersionAdaptor( version );
	}

	public static ScmVersionAdaptor[] getAdaptors( IScmVersion[] versions )
	{
		// The result keeps the input order and length, one slot per element.
		ScmVersionAdaptor[] result = new ScmVersionAdaptor[versions.length];
		for( int k = 0; k < versions.length; k++ )
		{
			result[k] = getAdaptor( versions[k] );
		}
		return result;
	}

	public static ScmVersionAdaptor[] getAdaptors( Collection<? extends IScmVersion> versions )
	{
		ScmVersionAdaptor[] result = new ScmVersionAdaptor[versions.size()];
		Iterator<? extends IScmVersion> iter = versions.iterator();
		// The counter advances with the iterator, so slots follow the collection's iteration
		// order.
		for( int k = 0; iter.hasNext(); )
		{
			result[k] = getAdaptor( iter.next() );
			k++;
		}
		return result;
	}

	private ScmVersionAdaptor( IScmVersion version )
	{
		this.version = version;
	}

	public IScmVersion getScmVersion()
	{
		return version;
	}

	public IScmClientConfiguration getClientConfiguration()
	{
		return version.getClientConfiguration();
	}

	public String getDepotPath()
	{
		return version.getDepotPath();
	}

	public String getVersion()
	{
		return version.getVersion();
	}

	public String getFullyQualifiedVersion()
	{
		return version.getFullyQualifiedVersion();
	}

	public IScmCommitInfo getCommitInfo( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return version.getCommitInfo( monitor );
	}

	public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return version.getContent( maxContentSize, monitor );
	}

	public List<IScmVersion> getHistory( int numRevisionsWanted, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return version.getHistory( numRevisionsWanted, monitor );
	}

	public File getLocalPath()
	{
		return version.getLocalPath();
	}

	public IScmServerPath getServerPath()
	{
		// The adaptor also implements IScmServerPath, so it serves as its own server path.
		return this;
	}

	public List<? extends IScmFileRevision> getHistory( String headRevision, int numRevisionsWanted, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// The list is built from the wrapped version's history for numRevisionsWanted entries, and
		// each entry is passed through getAdaptor.
		List<? extends IScmVersion> versions = getHistory( numRevisionsWanted, monitor );
		List<IScmFileRevision> result = new ArrayList<IScmFileRevision>( versions.size() );
		for( IScmVersion version : versions )
		{
			result.add( ScmVersionAdaptor.getAdaptor( version ) );
		}
		return result;
	}

	public boolean isLocalVersion()
    {
	    return version.isLocalVersion();
    }
}
