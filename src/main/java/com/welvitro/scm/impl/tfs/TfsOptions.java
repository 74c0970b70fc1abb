/*
 * Collects command-line options in order and prefixes each with the platform switch character: a
 * slash on Windows, a dash elsewhere.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.SystemUtils;

public class TfsOptions
{
	private final static String delimiter = SystemUtils.IS_OS_WINDOWS ? "/" : "-";

	private final List<String> options = new ArrayList<String>( 30 );

	public void add( String option )
	{
		options.add( decorateOption( option ) );
	}

	public void addOption( String option, String arg )
	{
		final StringBuilder sb = new StringBuilder();
		// Produces name:arg; for example, addOption("a", "b") on Windows adds "/a:b".
		sb.append( option ).append( ":" ).append( arg );
		add( sb.toString() );
	}

	public void addPathOption( String option, String path )
	{
		final StringBuilder sb = new StringBuilder();
		// Produces name:@path, with the path passed through Strings.conditionalQuote.
		sb.append( option ).append( ":@" ).append( Strings.conditionalQuote( path ) );
		add( sb.toString() );
	}

	public List<String> getList()
	{
		// Callers get a read-only view, which still reflects options added later.
		return Collections.unmodifiableList( options );
	}

	public static String decorateOption( String option )
	{
		return delimiter + option;
	}

}
