/*
 * Runs the Surround "sc" command and turns each output line of the form key, delimiter, value into
 * a map entry, which the getters read by fixed key names. The map exists only after processStdout
 * has run, so the getters must be called after the command executes.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class SurroundCommandSetClient extends SurroundCommand implements IScmCommandLineText
{
	/**
	 * The key is the text before the first '?', ':' or '=', and the value is the rest, so "Server
	 * port: 4900" gives key "Server port" and value "4900" after trimming.
	 */
	private static final Pattern PATTERN_SETCLIENT_SPLIT = Pattern.compile( "([^\\?:=]+)[\\?:=](.*)" );
	private Map<String, String> map;

	/**
	 * @param clientConfig the Surround client configuration
	 */
	public SurroundCommandSetClient( SurroundClientConfiguration clientConfig )
	{
		super( clientConfig );
	}
	
	@Override
	public List<String> getArgs()
	{
		return Collections.singletonList( "sc" );
	}

	@Override
	public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
	{
		stdout = fixupLines( stdout );
		// Sized to the line count with load factor 1. A later line with the same key replaces the
		// earlier value.
		map = new HashMap<>( stdout.length, 1 );

		for( String line : stdout ) {
			Matcher m = PATTERN_SETCLIENT_SPLIT.matcher( line );
			if( !m.matches() )
				ScmUtils.getLog().debug(
						"Ignoring setclient line: " + line );
			else {
				String key = StringUtils.trim( m.group( 1 ) );
				String value = StringUtils.trim( m.group( 2 ) );
				map.put( key, getValue( value ) );
			}
		}
	}

	/**
	 * Translate setclient value
	 * @param value the setclient value
	 * @return translated value
	 */
	private static String getValue( String value )
	{
		// The "<not set>" marker is stored as null, so the getters return null for it just as they
		// do for an absent key.
		return StringUtils.equals( "<not set>", value ) ? null : value;
	}

	private static boolean getBooleanValue( String value )
	{
		// Only an exact "Yes" is true, and the null from a missing key gives false.
		return StringUtils.equals( "Yes", value );
	}

	public String getServerAddress()
	{
		return SurroundUtils.getServerAddress( getServer(), getPort() );
	}

	public String getServer()
	{
		return map.get( "Server address" );
	}

	public String getPort()
	{
		return map.get( "Server port" );
	}

	public String getUsername()
	{
		return map.get( "Logon username" );
	}

	public boolean isSingleSignOn()
	{
		return getBooleanValue( map.get( "Support Single Sign-On" ) );
	}
}
