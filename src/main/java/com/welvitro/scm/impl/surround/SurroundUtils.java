/*
 * Static helpers for parsing command-line output and server specifications. They normalise a
 * server address to host:port with a default port and split a line around whole-word delimiter
 * tokens. A nested tokenizer records where each whitespace-separated token starts, so the text
 * before any token can be recovered.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public final class SurroundUtils {

	private SurroundUtils() {
		// Throws so that even reflective instantiation of this static-only class fails.
		throw new AssertionError();
	}

	private static final String SURROUND_SCM_DEFAULT_PORT = "4900";

	/**
	 * The host is everything before the first colon, and an optional numeric port may follow. The
	 * whole string must match, so "host:abc" and "a:1:2" do not.
	 */
	private static final Pattern PATTERN_SERVER_PORT = Pattern.compile( "([^:]+)(:(\\d+))?" );

	/**
	 * For ("host", null) or ("host", "") this returns "host:4900"; a null or empty server gives
	 * null whatever the port.
	 */
	public static String getServerAddress(String server, String port ) {
		if (StringUtils.isNotEmpty(server))
		{
			StringBuilder sb = new StringBuilder();
			sb.append(server).append(':');
			if (StringUtils.isEmpty(port))
				sb.append(SURROUND_SCM_DEFAULT_PORT);
			else
				sb.append(port);
			return sb.toString();
		}
		
		return null;
	}

	public static String getServerAddress(String serverSpec) 
	{	
		// Null becomes an empty string, which fails the match because the host needs at least one
		// character, so null yields null. "srv:5000" gives "srv:5000" and "srv" gives "srv:4900".
		Matcher m = PATTERN_SERVER_PORT.matcher(StringUtils.defaultString(serverSpec));
		if( m.matches() ) 
		{
			String port = null;
			if (m.groupCount() == 3 && StringUtils.isNotEmpty(m.group(3)))
				port = m.group(3);
			return getServerAddress(m.group(1), port);
		}
		
		return null;
	}

	/**
	 * Returns alternating pieces: the text before a token, the token, and so on, ending with the
	 * text after the last token, with whitespace kept inside the pieces. For "a -> b" with tokens
	 * {"->"} the result is ["a ", "->", " b"]. A token matches only at the start of a word and
	 * must be followed by whitespace or the end of the line; the first matching entry in
	 * validTokens wins. With no match the result is empty, not the whole line.
	 */
	public static String[] splitByWhitespaceDelimitedTokens( final String line, final String[] validTokens )
	{
		final List<String> splits = new ArrayList<String>();
		int lastTokenEnd = 0;

		int tokenOffset = Strings.indexOfNonWhitespace( line );
		while (tokenOffset >= 0)
		{
			for( String token : validTokens )
			{
				if( StringUtils.isBlank( token ) )
					continue;

				final int tokenEnd = tokenOffset + token.length();
				if( tokenEnd > line.length() )
					continue;

				if( tokenEnd != line.length() && !Character.isWhitespace( line.charAt( tokenEnd ) ) )
					continue;

				final String candidate = StringUtils.substring( line, tokenOffset, tokenEnd );
				if( !StringUtils.equals( token, candidate ) )
					continue;

				// by this time we found a delimiter that is surrounded by whitespace
				final String split = StringUtils.substring( line, lastTokenEnd, tokenOffset );
				splits.add( split );
				splits.add( token );

				lastTokenEnd = tokenEnd;
				tokenOffset = tokenEnd;

				break;
			}

			// After a match tokenOffset is already the whitespace that ends the token.
			tokenOffset = Strings.indexOfWhitespace( line, tokenOffset );
			if( tokenOffset >= 0 )
			{
				tokenOffset = Strings.indexOfNonWhitespace( line, tokenOffset + 1 );
			}
		}

		// lastTokenEnd stays 0 only when no token matched, because blank tokens are skipped and
		// every match ends past offset 0.
		if( lastTokenEnd > 0 )
		{
			splits.add( StringUtils.substring( line, lastTokenEnd, line.length() ) );
		}

		return splits.toArray( ArrayUtils.EMPTY_STRING_ARRAY );
	}

	/**
	 * Finds token starts from the last token backwards, cutting the line at each start found so
	 * that repeated tokens get distinct positions. For "a b a" the indices are 0, 2 and 4, and
	 * getPrefix(2) is "a b ".
	 */
	static class StringPrefixTokenizer {
		private final String original;
		private final String[] tokens;
		private final int[] indices;

		public StringPrefixTokenizer( String line )
		{
			original = line;
			tokens = StringUtils.split( line );
			indices = new int[tokens.length];
			for( int i = tokens.length - 1; i >= 0; i-- )
			{
				indices[i] = StringUtils.lastIndexOf( line, tokens[i] );
				Validate.isTrue( indices[i] >= 0 );
				line = line.substring( 0, indices[i] );
			}
		}

		public String[] getTokens() {
			return tokens;
		}

		public int getIndex( int n ) {
			return indices[n];
		}

		public String getPrefix( int n ) {
			return original.substring( 0, indices[n] );
		}

	}

}
