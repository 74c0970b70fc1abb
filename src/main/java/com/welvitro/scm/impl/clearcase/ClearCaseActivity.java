package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.scm.ScmUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A UCM activity parsed from "cleartool lsact -long", served as a submitted changelist. Each
 * file of its change set is shown from the predecessor of its oldest version in the activity to
 * its newest.
 */
public class ClearCaseActivity extends ScmMultiVersionChange implements IScmCommitInfo
{
	private final String name;
	private String owner;
	private Date date;
	private String title;
	/**
	 * The change set: the versions of each local path, paths in listed order.
	 */
	private final Map<String, List<ClearCaseVersion>> changeSet = new LinkedHashMap<String, List<ClearCaseVersion>>();
	private ClearCaseClientConfiguration clientConfig;

	private ClearCaseActivity( String name )
	{
		this.name = name;
	}

	/**
	 * Reads the blocks of "lsact -long": an 'activity "name"' line, then a "date by user" line,
	 * "owner:", "title:" and other "key: value" lines, and after "change set versions:" one
	 * "path@@version" line per version.
	 */
	public static ClearCaseActivity[] parse( String[] stdout ) throws ScmCommunicationException
	{
		List<ClearCaseActivity> activities = new ArrayList<ClearCaseActivity>();
		ClearCaseActivity activity = null;
		for ( String line : stdout )
		{
			String text = line.trim();
			if ( text.startsWith( "activity \"" ) )
			{
				activity = new ClearCaseActivity( StringUtils.substringBetween( text, "\"" ) );
				activities.add( activity );
			}
			else if ( activity == null )
			{
				continue;
			}
			else if ( text.startsWith( "owner:" ) )
			{
				activity.owner = StringUtils.substringAfter( text, ":" ).trim();
			}
			else if ( text.startsWith( "title:" ) )
			{
				activity.title = StringUtils.substringAfter( text, ":" ).trim();
			}
			else if ( text.contains( "@@" ) )
			{
				String path = StringUtils.substringBeforeLast( text, "@@" );
				if ( !activity.changeSet.containsKey( path ) )
				{
					activity.changeSet.put( path, new ArrayList<ClearCaseVersion>() );
				}
				activity.changeSet.get( path ).add( new ClearCaseVersion( StringUtils.substringAfterLast( text, "@@" ) ) );
			}
			else if ( activity.date == null && text.contains( " by " ) )
			{
				activity.date = ClearCaseUtils.parseDate( StringUtils.substringBefore( text, " by " ).trim() );
			}
		}
		return activities.toArray( new ClearCaseActivity[ activities.size() ] );
	}

	/**
	 * @return the versions of one file in the change set, oldest first
	 */
	public ClearCaseVersion[] getVersions( String localPath )
	{
		List<ClearCaseVersion> versions = changeSet.containsKey( localPath ) ? changeSet.get( localPath ) : new ArrayList<ClearCaseVersion>();
		ClearCaseVersion[] result = versions.toArray( new ClearCaseVersion[ versions.size() ] );
		Arrays.sort( result );
		return result;
	}

	void setClientConfiguration( ClearCaseClientConfiguration clientConfig )
	{
		this.clientConfig = clientConfig;
	}

	@Override
	public ClearCaseClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	@Override
	protected List<ScmMultiVersionChangeSpec> loadChanges( IProgressMonitor monitor )
	{
		List<ScmMultiVersionChangeSpec> changes = new ArrayList<ScmMultiVersionChangeSpec>( changeSet.size() );
		for ( String path : changeSet.keySet() )
		{
			ClearCaseVersion[] versions = getVersions( path );
			changes.add( new ScmMultiVersionChangeSpec( path, versions[ versions.length - 1 ].getVersionString(), versions[ 0 ].getVersionString() ) );
		}
		return changes;
	}

	public String getId()
	{
		return name;
	}

	public boolean isPending()
	{
		return false;
	}

	public void checkAccessPermission( String user, IProgressMonitor monitor ) throws ScmAccessControlException
	{
		ScmUtils.verifyChangelistAuthor( this, user );
	}

	public IScmCommitInfo getCommitInfo()
	{
		return this;
	}

	public State getState()
	{
		return State.CONTROLLED;
	}

	public String getAuthor()
	{
		return owner;
	}

	public Date getDate()
	{
		return date;
	}

	public String getComment()
	{
		return title;
	}

	public Serializable getAtomicTransactionId()
	{
		return null;
	}

	public int compareTo( Object other )
	{
		return getId().compareTo( ( ( ClearCaseActivity ) other ).getId() );
	}
}
