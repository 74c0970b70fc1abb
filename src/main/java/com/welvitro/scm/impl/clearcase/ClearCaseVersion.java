/*
 * Parses a ClearCase version string into branch, numeric ordinal and separator character, and
 * orders versions by ordinal within a branch. The constructor throws ScmCommunicationException for
 * blank input, input with no separator or a trailing one, and disallowed characters. Checked-out
 * versions get Integer.MAX_VALUE as ordinal, so they sort after every numbered version on their
 * branch.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * ClearCase version, i.e. branch, e.g. main\dev_branch\0 or main\dev_branch\CHECKEDOUT
 * <p/>
 */
public class ClearCaseVersion implements Comparable
{

	/**
	 * Example: \main\dev\3 gives branch \main\dev, ordinal 3 and a backslash separator. For
	 * \main\dev\CHECKEDOUT.12 the last part parses to -1, so the ordinal becomes Integer.MAX_VALUE
	 * and the stored string is cut to \main\dev\CHECKEDOUT. Any other last part that parses to -1
	 * keeps that ordinal, which hasContent reports as false.
	 */
	public ClearCaseVersion( String version ) throws ScmCommunicationException
	{
		if ( StringUtils.isBlank( version ) )
			throw new ScmCommunicationException( "No ClearCase version given" );

		int lastSlash = FilenameUtils.indexOfLastSeparator( version );
		if ( lastSlash < 0 || lastSlash == version.length() - 1 )
			//No slash or trailing at end
			throw new ScmCommunicationException( "Invalid ClearCase version: " + version );

		// Allowed characters are word characters, both separators, dot and hyphen.
		if ( !PATTERN_VERSION.matcher( version ).matches() )
			throw new ScmCommunicationException( "Unknown characters in ClearCase version: " + version );

		// branch excludes the last separator
		String branch = version.substring( 0, lastSlash );
		// part after the last separator
		String lastPart = version.substring( lastSlash + 1 );

		int ordinal = NumberUtils.parseInteger( lastPart, -1 );

		if ( ordinal == -1 && lastPart.startsWith( CHECKEDOUT_VERSION_NAME ) )
		{
			// Use the highest possible value to denote a checked out file.
			ordinal = Integer.MAX_VALUE;
			version = version.substring( 0, lastSlash + CHECKED_OUT_VERSION_NAME_END );
		}

		this.ordinal = ordinal;
		this.version = StringUtils.defaultString( version );
		this.branch = StringUtils.defaultString( branch );
		this.separator = version.charAt( lastSlash );
	}

	public String getVersionString()
	{
		return version;
	}

	public String getBranch()
	{
		return branch;
	}

	public int getOrdinal()
	{
		return ordinal;
	}

	public String getZeroVersion()
	{
		return PathUtils.joinPaths( branch, "0", separator );
	}

	public boolean hasContent()
	{
		return ordinal >= 0;
	}

	// Checked out
	public final boolean isCheckedOut()
	{
		return ordinal == Integer.MAX_VALUE;
	}

	/**
	 * True only when the branch is one separator followed by main, so a branch like \main\dev is
	 * not main.
	 */
	public final boolean isMain()
	{
		return getBranch().substring( 1 ).equals( "main" );
	}

	public final boolean isMainZero()
	{
		return ordinal == 0 && isMain();
	}

	/**
	 * Picks the separator from the first character: a leading backslash gives \main\0, and
	 * anything else, including null or empty, gives /main/0.
	 */
	public static String getMainZero( String version )
	{
		if ( StringUtils.isNotEmpty( version ) )
		{
			if ( version.charAt( 0 ) == '\\' )
				return "\\main\\0";
		}
		return "/main/0";
	}

	/**
	 * On the same branch, ordinals are compared numerically, so \main\10 follows \main\9 even
	 * though a string comparison puts 10 first. Versions on different branches fall back to the
	 * string comparison.
	 */
	public int compareTo( Object other )
	{
		ClearCaseVersion v = ( ClearCaseVersion ) other;

		int compare = Strings.compareTo( getVersionString(), v.getVersionString(), false );

		// Versions are equal
		if ( compare == 0 )
			return 0;

		if ( StringUtils.equals( getBranch(), v.getBranch() ) )
			return CompareUtils.compare( getOrdinal(), v.getOrdinal() );

		return compare;
	}

	public boolean equals( Object obj )
	{
		return compareTo( obj ) == 0;
	}

	public int hashCode()
	{
		return version.hashCode();
	}

	private final static Pattern PATTERN_VERSION = Pattern.compile( "[\\w\\\\\\._/-]+" );
	private final static String CHECKEDOUT_VERSION_NAME = "CHECKEDOUT";
	/**
	 * 11: the separator plus the ten letters of CHECKEDOUT, so the cut in the constructor ends
	 * right after the word.
	 */
	private final static int CHECKED_OUT_VERSION_NAME_END = CHECKEDOUT_VERSION_NAME.length() + 1;


	private final String version;
	private final String branch;
	private final int ordinal;
	private final char separator;
}
