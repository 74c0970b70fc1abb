/*
 * Parses the text output of a properties command into one TfsProperties per item, each pairing a
 * local block with a server block. The constructor builds a TfsLocalItem and a TfsServerItem from
 * the key/value maps. It takes the depot path from the server version spec when that spec can be
 * built, and otherwise from the local item's server path. Items with no depot path fail validation
 * and are dropped by parse. The derived values feed TfsLocalCheckout and TfsLocalVersion: local
 * path, depot path, synched spec and changeset.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TfsProperties
{
	private final TfsLocalItem localItem;
	private final TfsServerItem serverItem;
	private final String localPath;
	private final String depotPath;
	private final TfsServerPath serverPath;

	private TfsProperties( HashMap<String, String> localInfo, HashMap<String, String> serverInfo )
		throws IllegalArgumentException, ScmCommunicationException
	{
		localItem = new TfsLocalItem(
				localInfo.get( "Local path" ),
				localInfo.get( "Server path" ),
				localInfo.get( "Changeset" ),
				localInfo.get( "Change" ),
				localInfo.get( "Type" ) );

		serverItem = new TfsServerItem(
				serverInfo.get( "Server path" ),
				serverInfo.get( "Changeset" ),
				serverInfo.get( "Deletion ID" ),
				TfsDate.parse(  serverInfo.get( "Last modified" ) ),
				serverInfo.get( "Type" ),
				serverInfo.get( "File type" ),
				NumberUtils.parseInteger( serverInfo.get( "Size" ), 0 ) );

		// An empty local path is stored as null, so it reads as absent.
		localPath = StringUtils.isNotEmpty( localItem.getLocalPath() ) ? localItem.getLocalPath() : null;

		// getVersionSpec returns null when the server fields do not form a valid spec; the depot
		// path then falls back to the local item's server path.
		serverPath = serverItem.getVersionSpec();

		depotPath = serverPath != null ?
				serverPath.getPath() : localItem.getServerPath();

		// Throws IllegalArgumentException when neither source gives a path; parse catches this and
		// skips the item.
		Validate.isTrue( StringUtils.isNotEmpty( depotPath ) );
	}

	TfsLocalItem getLocalItem()
	{
		return localItem;
	}

	TfsServerItem getServerItem()
	{
		return serverItem;
	}

	public File getLocalPath()
	{
		// Builds a new File on each call, or returns null when there is no local path.
		return StringUtils.isEmpty( localPath ) ? null : new File( localPath );
	}

	public String getDepotPath()
	{
		return depotPath;
	}

	public TfsServerPath getSynchedVersion()
	{
		return serverPath;
	}

	public boolean isDirectory()
	{
		// The server type takes precedence over the local type. With neither, an error is logged
		// and the item is treated as a file.
		if( StringUtils.isNotEmpty( serverItem.getType() ) )
			return TfsUtil.isTypeDirectory( serverItem.getType() );
		else if( StringUtils.isNotEmpty( localItem.getType() ) )
			return TfsUtil.isTypeDirectory( localItem.getType() );
		else
		{
			ScmUtils.getLog().error( "Missing type in properties: " + this );
			return false;
		}
	}

	public String getChangeset()
	{
		// The local changeset is used only when it parses to a positive number; "0", for example,
		// falls through to the server spec's changeset.
		if( NumberUtils.parseInteger( localItem.getChangeset(), 0 ) > 0 )
		{
			return localItem.getChangeset();
		}
		else if( serverPath != null )
		{
			return serverPath.getChangeset();
		}
		else
		{
			return null;
		}
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
	}

	public static List<TfsProperties> parse( String[] output ) throws ScmCommunicationException
	{
		final List<TfsProperties> items = new ArrayList<TfsProperties>();

		// Parser state: each "Local information" key starts a new localInfo. Once serverInfo is
		// set, it takes every following pair until the next item.
		HashMap<String, String> localInfo = null;
		HashMap<String, String> serverInfo = null;

		for( String line: output )
		{
			Pair<String, String> pair = TfsUtil.parseTfsColonDelimitedPair( line );
			if( pair == null )
				continue;

			if( pair.getKey().equals( "Local information" ) )
			{
				// A new local header closes the previous item, which is kept only if it had both a
				// local and a server block.
				if( localInfo != null && serverInfo != null )
				{
					try
					{
						TfsProperties item = new TfsProperties( localInfo, serverInfo );
						items.add( item );
					}
					catch( IllegalArgumentException e )
					{
						// Not an item we care about.
					}
				}

				// Clearing serverInfo sends the pairs that follow to the new local map.
				serverInfo = null;
				localInfo = new HashMap<String, String>();
			}
			else if( pair.getKey().equals( "Server information" ) )
			{
				serverInfo = new HashMap<String, String>();
			}
			else if( serverInfo != null )
			{
				serverInfo.put( pair.getKey(), pair.getValue() );
			}
			else if( localInfo != null )
			{
				localInfo.put( pair.getKey(), pair.getValue() );
			}
		}

		// The last item has no header after it, so it is flushed here.
		if( localInfo != null && serverInfo != null )
		{
			try
			{
				TfsProperties item = new TfsProperties( localInfo, serverInfo );
				items.add( item );
			}
			catch( IllegalArgumentException e )
			{
				// Not an item we care about.
			}
		}

		return items;
	}
}
