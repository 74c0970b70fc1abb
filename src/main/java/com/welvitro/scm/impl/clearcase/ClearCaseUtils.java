/*
 * Static helpers for the ClearCase code: suffix tests on version strings, date parsing after
 * normalizing time zone suffixes, path canonicalization and Windows drive resolution, and lookups
 * that run ClearCase commands. getDiffIntegrationPredecessor chains lsvtree and find across two
 * progress units. The comment helpers run describe and format each result as path@@version
 * followed by the comment.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class ClearCaseUtils
{
	/**
	 * Throwing here keeps even reflective construction from producing an instance.
	 */
	private ClearCaseUtils()
	{
		throw new AssertionError();
	}

	/**
	 * For example C:\dir\ becomes C:\dir\\, while a path already ending in two backslashes is
	 * returned as is.
	 */
	public static String escapeFileArgument( String path )
	{
		// Double a single trailing backslash so it is not taken as an escape character.
		if ( path.endsWith( "\\" ) && !path.endsWith( "\\\\" ) )
			path = path + "\\";

		return path;
	}


	/**
	 * These are pure suffix tests, so \main\CHECKEDOUT matches but a string with text after
	 * CHECKEDOUT does not. ClearCaseVersion, by contrast, accepts a last part that only starts
	 * with CHECKEDOUT.
	 */
	public static boolean isCheckedOut( String version )
	{
		return version.endsWith( "CHECKEDOUT" );
	}

	public static boolean isLatest( String version )
	{
		return version.endsWith( "LATEST" );
	}

	/**
	 * Returns null instead of throwing when no format fits, so callers must handle a missing date.
	 * DateUtils tries the formats in array order.
	 */
	public static Date parseDate( String s )
	{
		// Normalize the time zone suffix before parsing
		s = fixupRfc822( s );

		try
		{
			return DateUtils.parseDate( s, CLEARCASE_DATE_FORMATS );
		}
		catch ( ParseException e )
		{
			ScmUtils.getLog().debug( "Unknown ClearCase date format " + s );
			return null;
		}
	}

	private final static String[] CLEARCASE_DATE_FORMATS = new String[]{
			"yyyyMMdd.HHmmss",
			"dd-MMM-yy.HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"dd-MMM-yy.HH:mm:ssZ"
	};

	/**
	 * A Zulu string such as 2010-03-04T05:06:07Z becomes 2010-03-04T05:06:07 GMT. The greedy .* in
	 * the second pattern makes the last sign-and-two-digits group the zone, so hyphens inside a
	 * date alone do not match. For example, 04-Mar-10.05:06:07 has no trailing zone group and is
	 * returned unchanged.
	 */
	public static String fixupRfc822( String s )
	{
		// Assume Zulu time is GMT
		Matcher m = PATTERN_FIXUP_RFC822_ZULU_FORMAT.matcher( s );
		if ( m.matches() )
			return m.group( 1 ) + " GMT";

		// Drop the colon from a zone offset (e.g. +05:30 becomes +0530), adding 00 minutes if none are given
		m = PATTERN_FIXUP_RFC822.matcher( s );
		if ( m.matches() )
		{
			StringBuilder sb = new StringBuilder();
			sb.append( m.group( 1 ) );
			if ( m.groupCount() > 2 && StringUtils.isNotEmpty( m.group( 3 ) ) )
			{
				sb.append( m.group( 3 ) );
			}
			else
			{
				sb.append( "00" );
			}
			return sb.toString();
		}
		return s;
	}

	private final static Pattern PATTERN_FIXUP_RFC822 = Pattern.compile( "(.*[+-]\\d\\d)(:(\\d\\d))?" );
	private final static Pattern PATTERN_FIXUP_RFC822_ZULU_FORMAT = Pattern.compile( "(\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)Z" );

	/**
	 * Wraps the IOException from getCanonicalFile, so callers deal only with
	 * ScmCommunicationException.
	 */
	public static File canonicalize( File path ) throws ScmCommunicationException
	{
		try
		{
			return path.getCanonicalFile();
		}
		catch ( IOException e )
		{
			throw new ScmCommunicationException( e );
		}
	}

	/**
	 * Changes the path only on Windows, and only when localPath has no drive but the context
	 * directory does: the context's drive is then joined in front with a backslash. Every other
	 * case returns localPath unchanged.
	 */
	public static String resolvePath( File contextDirectory, String localPath )
	{
		if ( SystemUtils.IS_OS_WINDOWS )
		{
			// Convert UNIX paths to Windows paths for Windows operating systems
			if ( StringUtils.isEmpty( PathUtils.getWindowsDrive( localPath ) ) )
			{
				String windowsDrive = PathUtils.getWindowsDrive( contextDirectory.getPath() );

				if ( StringUtils.isNotEmpty( windowsDrive ) )
				{
					return PathUtils.joinPaths( windowsDrive, localPath, '\\' );
				}
			}
		}
		return localPath;
	}

	/**
	 * Asks lsvtree for the integration latest version, then asks find for the file's latest
	 * version there. When lsvtree returns null, the find step is skipped, null is returned, and
	 * worked(1) keeps the two-unit total.
	 */
	public static String getDiffIntegrationPredecessor( ClearCaseClientConfiguration clientConfig, File file, IProgressMonitor monitor ) throws ScmCommunicationException

	{
		monitor.beginTask( "Querying integration stream predecessor", 2 );
		String predecessor = null;
		String integrationLatest = ClearCaseCommandLsvtree.getIntegrationLatest( clientConfig, file, new SubProgressMonitor( monitor, 1 ) );
		if ( integrationLatest != null )
		{
			predecessor = ClearCaseCommandFind.findLatest( clientConfig, file, integrationLatest, new SubProgressMonitor( monitor, 1 ) );
		}
		else
		{
			monitor.worked( 1 );
		}
		monitor.done();

		return predecessor;
	}

	public static boolean isViewExtendedPath( String path )
	{
		return path.contains( ".@@" );
	}
	
	/**
	 * Produces two lines joined by a newline, the one for version before the one for
	 * versionPrevious. A null version yields an empty line.
	 */
	public static String getCommentFromFilesInVersions(String contextPath, String version, String versionPrevious, IScmClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return getCommentFromVersionedFile(contextPath, version, clientConfig, monitor) + "\n"
				+ getCommentFromVersionedFile(contextPath, versionPrevious, clientConfig, monitor); 
	}
	
	private static String getCommentFromVersionedFile(String contextPath, String version, IScmClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException
	{
		if(version == null)
			return "";
		File file = new File(contextPath);
		// The keyword local, in any letter case, is replaced before describe runs by the version
		// find reports for \main\LATEST.
		if("local".equalsIgnoreCase(version))
		{
			version = ClearCaseCommandFind.findLatest((ClearCaseClientConfiguration)clientConfig, file, "\\main\\LATEST", monitor);
		}
		ClearCaseCommitInfo commitInfo = ClearCaseCommandDescribe.getCommitInfo((ClearCaseClientConfiguration)clientConfig, file, version, monitor);
		String comment = commitInfo.getComment();
		comment = comment != null && comment != ""?comment:"";
		comment = contextPath + "@@" + version + " : " + comment;
		return comment;
	}
	
}
