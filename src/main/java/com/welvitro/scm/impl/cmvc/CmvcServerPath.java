/*
 * Gives a CMVC depot path within a named release, with its revision history loaded once through a
 * CMVC file view command and then cached. getHistory looks up the requested start version in that
 * cached list and returns a slice of it, so every history request after the first reuses the same
 * list.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmFileRevision;
import com.welvitro.scm.impl.common.ScmServerPathBase;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CmvcServerPath extends ScmServerPathBase
{
	/**
	 * Stays null until the first successful load; getRevisions is synchronized so concurrent
	 * callers run the view command at most once.
	 */
	private List<CmvcFileRevision> revisions = null;
	private String releaseName;

	public CmvcServerPath( CmvcClientConfiguration clientConfig, String path, String release )
	{
		super( clientConfig, path );
		this.releaseName = release;
	}

	public List<? extends IScmFileRevision> getHistory( String startRevision, int numRevisionsWanted, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		List<CmvcFileRevision> revisions = getRevisions( new SubProgressMonitor( monitor, 100 ) );
		// The lookup runs before the count check, so an unknown start version throws even when
		// zero revisions are requested.
		int start = findRevision( startRevision, revisions );
		if( start < 0 )
		{
			throw new ScmCommunicationException( "version " + startRevision + " not found" );
		}

		if( numRevisionsWanted < 1 )

		{
			return Collections.emptyList();
		}

		if( start == 0 && numRevisionsWanted >= revisions.size() )
		{
			// Returns the cached list itself rather than a copy, so callers share it with later
			// requests.
			return revisions;
		}
		else
		{
			// Caps the end at the list size; with 5 revisions, start 3 and 4 wanted, 4 > 2 gives
			// end 5 and two entries, while 1 wanted gives end 4.
			int end = numRevisionsWanted > ( revisions.size() - start ) ? revisions.size() : start + numRevisionsWanted;
			return revisions.subList( start, end );
		}
	}

	private synchronized List<CmvcFileRevision> getRevisions( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		if( this.revisions == null )
		{
			monitor.beginTask( "Loading revision history", 100 );
			CmvcCommandFileView command = new CmvcCommandFileView( getClientConfig(), this, true );
			CommandLine.executeCommandLine( command, new SubProgressMonitor( monitor, 95 ) );
			// Assigned only after the command succeeds, so a failed load leaves the cache null and
			// the next call tries again.
			this.revisions = command.getRevisions();
			monitor.worked( 5 );
			monitor.done();
		}

		return this.revisions;
	}

	public final CmvcClientConfiguration getClientConfig()
	{
		return ( CmvcClientConfiguration )getClientConfiguration();
	}

	public String getReleaseName()
	{
		return this.releaseName;
	}

	private static int findRevision( String startRevision, List<CmvcFileRevision> revisions )
	{
		// A null start version means starting from the first entry of the list.
		if( startRevision == null )
		{
			return 0;
		}
		else
		{
			for( int i = 0; i < revisions.size(); i++ )
			{
				if( startRevision.equals( ( revisions.get( i ) ).getFullyQualifiedVersion() ) )
				{
					return i;
				}
			}

		}
		return -1;
	}

}
