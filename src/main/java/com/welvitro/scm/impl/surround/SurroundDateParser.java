package com.welvitro.scm.impl.surround;

import com.welvitro.scm.ScmUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a date/time inside a line by stepping through whitespace-separated tokens from the end of
 * the line backwards. After a match, prefix and postfix hold the text around the date.
 */
public class SurroundDateParser
{
	private final String line;
	private int index;
	private String prefix;
	private String postfix;

	public SurroundDateParser( String line )
	{
		this.line = line;
	}

	public Date parseDate()
	{
		Matcher matcher = PATTERN_DATETIME.matcher( line );
		prefix = null;
		postfix = null;
		// The state is reset so parseDate can be called more than once. The scan starts at the
		// last character.
		index = line.length() - 1;
		int offset;
		// Each step moves one token to the left. When no tokens are left the result is null, and
		// prefix and postfix stay null.
		while( ( offset = getNextTokenOffset() ) >= 0 )
		{
			// find(offset) accepts a match anywhere at or after the token, so a multi-token date
			// is only found once the scan reaches its first token.
			if( matcher.find( offset ))
			{
				Date date = toDate( matcher.group( 1 ) );
				// Text that matches the pattern but that no format can parse is skipped, and the
				// scan carries on leftwards.
				if( date != null ) {
					// Prefix ends where this token starts. Postfix starts right after the matched
					// date.
					prefix = line.substring( 0, offset );
					postfix = line.substring( matcher.end( 1 ) );
					return date;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the next token offset (either a number or text)
	 * @return the offset of the beginning of the next token or -1 if we've run out of tokens
	 */
	private int getNextTokenOffset()
	{
		// Skips trailing whitespace, then steps back over one token. For "ab cd", index moves from
		// 4 to 2 and the result is 3.
		while( index >= 0 && Character.isWhitespace( line.charAt( index ) ) )
			index--;

		if( index >= 0 )
		{
			while( index >= 0 && ! Character.isWhitespace( line.charAt( index ) ) )
				index--;

			return index + 1;
		}

		return -1;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getPostfix()
	{
		return postfix;
	}

	/**
	 * Formats are tried in order and the first success wins. DateFormat.parse(String) ignores
	 * trailing text, so order decides the result. Returns null if no format parses.
	 */
	public static Date toDate( String dateStr )
	{
		List<DateFormat> formats = getKnownDateFormats();

		for( DateFormat df : formats )
		{
			try
			{
				return df.parse( dateStr );
			}
			catch( Exception e )
			{
				// try the next format
				ScmUtils.getLog().debug(e.getMessage());
			}
		}

		return null;
	}

	private static List<DateFormat> getKnownDateFormats()
	{
		// A new list is built on every call, so no DateFormat instance is shared between calls.
		// The first two formats depend on the default locale. Every format is strict, so a date in
		// one field order is not read by a format of another (01-16-13 as year 1, month 16).
		List<DateFormat> formats = Arrays.asList(
				new SimpleDateFormat(),  // uses default locale and format
				DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM),  // short date, medium time
				new SimpleDateFormat( "M/d/yy h:mm:ss a"), // 10/21/10 5:05:02 PM, which the two above no longer parse on JDK 9+
				new SimpleDateFormat( "M/d/yy h:mm a"), // 1/16/13 9:05 pm
				new SimpleDateFormat( "M/d/yy H:mm"), // 01/16/13 9:59, after the am/pm forms since trailing text is ignored
				new SimpleDateFormat( "M-d-yy H:mm"), // 01-16-13 9:59
				new SimpleDateFormat( "yyyy-MM-dd h:mm a"), // 2010-12-15 4:02 PM
				new SimpleDateFormat( "yyyy-MM-dd HH:mm" ),  // 2010-12-15 16:02
				new SimpleDateFormat( "yyyy/MM/dd H:mm" )  // 2013/01/16 9:59
		);
		for( DateFormat df : formats )
			df.setLenient( false );
		return formats;
	}

	/**
	 * 01-16-13 9:59
	 * 2013-01-16 9:59
	 * 01/16/13 9:59
	 * 2013/01/16 9:59
	 * 01/16/13 9:59 am
	 * 1/16/13 9:05 pm
	 */
	private static final Pattern PATTERN_DATETIME = Pattern.compile( "(\\d+[/-]\\d+[/-]\\d+ \\d+:\\d+(:\\d+)?([ ][AaPp][Mm])?)" );
}
