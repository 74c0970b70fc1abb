/*
 * Turns the line-by-line key/value output of a file-properties query into a populated
 * SurroundProperties object. fromPropertyOutput walks the lines once and collects fields into a
 * map. While doing so it tracks whether it is in the file-wide section or in the checkout block of
 * the requested user. It then copies fields into a new instance, with getRequiredFieldValue
 * throwing when a required one is absent. Callers read the public fields directly, and
 * getServerPath and getLocalPath derive paths from fileNameWithPath and workingDir.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.ColumnedFields;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class SurroundProperties
{
	private final static String TAG_FILE_NAME_WITH_PATH = "File name with path";
	private final static String TAG_BRANCH = "Branch";
	private final static String TAG_WORKING_DIRECTORY = "Working directory";
	private final static String TAG_TYPE = "Type";
	private final static String TAG_LATEST_VERSION = "Latest version";
	private final static String TAG_LAST_FILE_MODIFIED_DATE = "Last File Modified Date";
	private final static String TAG_CHECKOUT_USER = "Checkout user";
	private final static String TAG_VERSION = "Version";
	private final static String TAG_COMMENTS = "Comments";
	private final static String TAG_CHECKOUT_DIRECTORY = "Checkout directory";
	
	/**
	 * Captures the leading digits of a version value, so "  3 (exclusive)" yields "3"; a value
	 * that does not start with digits after optional spaces is not stored at all.
	 */
	private static final Pattern PATTERN_MATCH_VERSION = Pattern.compile( "\\s*(\\d+).*" );

	public String fileNameWithPath;
	public String branch;
	public String workingDir;
	public String type;
	public String latestVersion;
	public Date lastModified;
	/**
	 * True exactly when a Checkout user field was collected; otherwise the checkout fields below
	 * stay null or false.
	 */
	public boolean isCheckedOut;
	public String checkoutUser;
	public String checkoutVersion;
	public String checkoutComments;
	public String checkoutDir;
	public boolean exclusive;
	
	/**
	 * Private, so instances are built only by fromPropertyOutput.
	 */
	private SurroundProperties()
	{}
	
	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
	}

	public SurroundServerPath getServerPath()
	{
		return new SurroundServerPath( fileNameWithPath );
	}
	
	public String getLocalPath()
	{
		// Joins the working directory with the last element of the server path using the platform
		// separator, so the file is taken to sit directly in workingDir.
		return PathUtils.joinPaths( workingDir, getServerPath().getFileName(), File.separatorChar );
	}

	public static SurroundProperties fromPropertyOutput( String[] output, String username ) throws ScmCommunicationException	
	{
		// Sized to the line count with load factor 1.0, so the map never grows even if every line
		// becomes an entry.
		Map<String, String> map = new HashMap<String, String>( output.length, 1.0f );
		boolean exclusive = false;
		// isGlobal holds until the first Checkout user line, and isUser marks the block belonging
		// to username. Fields are kept only while one of them is true, so other users' checkout
		// details are dropped.
		boolean isGlobal = true;
		boolean isUser = false;
		
		for( int i=0; i < output.length; i++ )
		{
			Pair<String, String> pair = ColumnedFields.parseColonDelimitedPair( output[i] );
			
			// The first line that is not a key/value pair ends the listing, and later lines are
			// ignored. Inside another user's checkout block such a line belongs to a comment and is
			// skipped.
			if (pair == null)
			{
				if( isGlobal || isUser )
					break;
				continue;
			}
			
			if( StringUtils.equals( TAG_CHECKOUT_USER, pair.getKey() ) )
			{
				// With a null username isUser never becomes true, so nothing from the first
				// Checkout user line on is kept, that line included, and the result reports the
				// file as not checked out.
				isGlobal = false;
				if( username != null )
				{
					// A second Checkout user line while inside the user's own block starts the
					// next user's block, so parsing stops there.
					if( isUser )
						break;
					else if( StringUtils.equals( username, pair.getValue() ))
						isUser = true;
				}
			}
			
			if( isGlobal || isUser )
			{
				if( StringUtils.equals( pair.getKey(), TAG_VERSION ) )
				{
					if( StringUtils.isNotEmpty( pair.getValue() ) )
					{
						String version = pair.getValue();
						
						// The exclusive flag is read from the raw text before the number is
						// extracted.
						if( StringUtils.contains( version, "exclusive" ))
							exclusive = true;
						
						Validate.isTrue( StringUtils.isNotEmpty(version), "Missing version name" );
						
						Matcher m = PATTERN_MATCH_VERSION.matcher(version);
						if( m.matches() )
						{
							map.put(pair.getKey(), m.group(1));
						}
					}
				}
				else if( StringUtils.equals( pair.getKey(), TAG_COMMENTS ) )
				{
					// Comment text can span several lines, so each following line is appended
					// verbatim until a Checkout directory pair appears. That pair is stored and
					// the outer loop resumes after it; without it the comment runs to the end of
					// the output.
					StringBuilder comments = new StringBuilder();	
					
					comments.append(pair.getValue());
					
					while ( ++i < output.length )
					{
						pair = ColumnedFields.parseColonDelimitedPair( output[i] );
						
						if (pair != null && StringUtils.equals( pair.getKey(), TAG_CHECKOUT_DIRECTORY ))
						{
							map.put(pair.getKey(), pair.getValue());
							break;
						}
						else
							comments.append( SystemUtils.LINE_SEPARATOR ).append( output[i] );	
					}
					
					map.put(TAG_COMMENTS, comments.toString());
				}
				else
				{
					map.put(pair.getKey(), pair.getValue());
				}
			}
		}
		
		SurroundProperties properties = new SurroundProperties();
		
		properties.fileNameWithPath  = getRequiredFieldValue( map, TAG_FILE_NAME_WITH_PATH  );
		properties.branch            = getRequiredFieldValue( map, TAG_BRANCH               );
		properties.workingDir        = getRequiredFieldValue( map, TAG_WORKING_DIRECTORY    );
		properties.type              = getRequiredFieldValue( map, TAG_TYPE                 );
		properties.latestVersion     = getRequiredFieldValue( map, TAG_LATEST_VERSION       );
		properties.lastModified      = SurroundDateParser.toDate( getRequiredFieldValue( map, TAG_LAST_FILE_MODIFIED_DATE ));
		properties.checkoutUser      = map.get(TAG_CHECKOUT_USER);
		properties.isCheckedOut      = properties.checkoutUser != null; 
		if (properties.isCheckedOut)
		{
			// Required only for a checked-out file: a missing Version (or one without leading
			// digits) or a missing Checkout directory makes the whole parse fail.
			properties.checkoutVersion   = getRequiredFieldValue( map, TAG_VERSION );
			properties.exclusive =  exclusive;
			properties.checkoutComments  = map.get(TAG_COMMENTS);
			properties.checkoutDir       = getRequiredFieldValue( map, TAG_CHECKOUT_DIRECTORY );
		}
		
		if (ScmUtils.getLog().isDebugEnabled())
			ScmUtils.getLog().debug(properties.toString());
		
		return properties; 
		
	}

	private static String getRequiredFieldValue( Map<String, String> map, String fieldName ) 
		throws ScmCommunicationException 
	{
		// Checks presence by key rather than by value, and names the missing field in the
		// exception message.
		if( !map.containsKey( fieldName ))
			throw new ScmCommunicationException( "Missing field " + fieldName + " in output" );
		
		return map.get(fieldName);
	}
}
