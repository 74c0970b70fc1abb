/*
 * Runs p4 opened with ztag output and turns each returned record into an immutable Opened value,
 * appended to results. Given a file, the command is limited to that file's absolute path;
 * otherwise no argument is passed. addZtagRecord sends each record map through parseRecord.
 * parseRecord checks the depot path, action, changelist and have revision, and throws
 * ScmCommunicationException when one cannot be read.
 */
package com.welvitro.scm.impl.perforce;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.NumberUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class PerforceCommandOpened extends PerforceCommandZtagBase
{
	public PerforceCommandOpened( CommandLineClientOptions options, File localFile )
	{
		super( options );
		this.localFile = localFile;
	}

	/**
	 * Passes a null file, so getCommandArguments returns an empty list.
	 */
	public PerforceCommandOpened( CommandLineClientOptions options )
	{
		this( options, null );
	}

	/**
	 * Returns the same list that addZtagRecord appends to, so it is empty until records arrive.
	 */
	public List<IOpened> getResults()
	{
		return results;
	}

	@Override
	public List<String> getCommandArguments()
	{
		if( localFile == null )
		{
			return Collections.emptyList();
		}
		else
		{
			return Collections.singletonList(localFile.getAbsolutePath());
		}
	}

	@Override
	public String getCommand()
	{
		return "opened";
	}

	// ZTag-related stuff

	@Override
	protected Collection<String> getKeys()
	{
		return KEYS;
	}

	@Override
	protected String getNewRecordKey()
	{
		return "depotFile";
	}

	@Override
	protected void addZtagRecord( Map<String, String> record ) throws ScmCommunicationException
	{
		results.add( parseRecord( record ) );
	}

	static IOpened parseRecord( Map<String, ? extends Object> record ) throws ScmCommunicationException
	{
		// Each field is read by a cast to String, so a non-String value under one of these keys
		// throws ClassCastException.
		String depotPath = (String) record.get( DEPOT_FILE );
		if( StringUtils.isBlank( depotPath ) )
		{
			throw new ScmCommunicationException( "Could not find depot path in 'p4 opened' record" );
		}

		String action = (String) record.get( ACTION );
		if( StringUtils.isBlank( action ) )
		{
			throw new ScmCommunicationException( "Could not find action in 'p4 opened' record" );
		}

		String changeStr = (String) record.get( CHANGE );
		Integer change;
		// The changelist "default" maps to a null change. Any other value must parse to a number
		// other than -1, the fallback passed in, or the record is rejected.
		if( "default".equals( changeStr ) )
		{
			change = null;
		}
		else
		{
			change = NumberUtils.parseInteger( changeStr, -1 );
			if( change.equals( -1 ) )
			{
				throw new ScmCommunicationException( "Could not find changelist in 'p4 opened' record" );
			}
		}

		String haveRevStr = (String) record.get( HAVE_REV );
		Integer haveRev;
		if( "none".equals( haveRevStr ) )
		{
			haveRev = null;
		}
		else
		{
			// When haveRev does not parse, the have revision is taken as rev minus one: rev "4"
			// gives 3, while rev "1" gives 0, which becomes null below. The record is rejected
			// only when rev fails to parse as well.
			haveRev = NumberUtils.parseInteger( haveRevStr, -1 );
			if( haveRev.equals( -1 ) )
			{
				String revStr = (String) record.get( REV );
				Integer rev = NumberUtils.parseInteger( revStr, -1 );
				if( rev.equals( -1 ) )
				{
					throw new ScmCommunicationException( "Could not find have rev in 'p4 opened' record" );
				}
				else
				{
					haveRev = rev - 1;

					// A derived have revision of 0 means there is no have revision.

					if( haveRev.equals( 0 ) )
					{
						haveRev = null;
					}
				}
			}
		}

		return new Opened( depotPath, action, change, haveRev );
	}

	private static final String DEPOT_FILE = "depotFile";
	private static final String ACTION = "action";
	private static final String CHANGE = "change";
	private static final String HAVE_REV = "haveRev";
	private static final String REV = "rev";
	/**
	 * Keys handed to the base class through getKeys; rev is included because parseRecord falls
	 * back on it.
	 */
	private static final Collection<String> KEYS = Arrays.asList
	(
		DEPOT_FILE, ACTION, CHANGE, HAVE_REV, REV
	);

	private final File localFile;
	private List<IOpened> results = Lists.newArrayList();

	/**
	 * Immutable holder; change is null for the default changelist, and haveRev is null for "none"
	 * or a derived revision of 0.
	 */
	private static class Opened implements IOpened
	{
		public Opened( String depotPath, String action, Integer change, Integer haveRev )
		{
			this.depotPath = depotPath;
			this.action = action;
			this.change = change;
			this.haveRev = haveRev;
		}

		@Override
		public String getDepotPath()
		{
			return depotPath;
		}

		@Override
		public String getAction()
		{
			return action;
		}

		@Override
		public Integer getChange()
		{
			return change;
		}

		@Override
		public Integer getHaveRev()
		{
			return haveRev;
		}

		private final String depotPath;
		private final String action;
		private final Integer change;
		private final Integer haveRev;
	}
}
