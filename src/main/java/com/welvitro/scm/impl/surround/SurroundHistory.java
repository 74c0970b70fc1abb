package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;

/**
 * One revision entry from Surround "history" output. parse turns the whole output into a list
 * ordered as the output is.
 */
public class SurroundHistory
{
	/**
	 * The leading space is part of the prefix, so a comment line without it is not recognised.
	 */
	private static final String HISTORY_COMMENTS_PREFIX = " Comments - ";
	/**
	 * The first 38 columns hold the action text. Continuation lines leave this area blank.
	 */
	private static final int USER_NAME_OFFSET = 38;

	private String _action;
	private final String _user;
	private final String _version;
	private final Date _date;
	private String _changelistDescription;
	private String _comments;

	private SurroundHistory( String action, String user, String version, Date date )
	{
		_action = action;
		_user = user;
		_version = version;
		_date = date;
	}

	/**
	 * A comment is set only when it is non-empty. Action and changelist description are not
	 * carried over.
	 */
	public IScmCommitInfo getCommitInfo()
	{
		ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();
		commitInfo.setAuthor( _user );
		commitInfo.setDate( _date );
		commitInfo.setState( getState() );
		if( StringUtils.isNotEmpty( _comments ) )
			commitInfo.setComment( _comments );
		return commitInfo;
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
	}

	/**
	 * Gets the state associated with this history item
	 * @return the rev state
	 */
	private IScmCommitInfo.State getState()
	{
		// Version "1" is treated as the add. Every other version is CONTROLLED.
		return StringUtils.equals( "1", _version ) ? IScmCommitInfo.State.ADDING : IScmCommitInfo.State.CONTROLLED;
	}

	/**
	 * Determine if the given string signals the end of a single item within history
	 * @param line a single line of output
	 * @return true if the line is a divider line
	 */
	static boolean isDividerLine( String line )
	{
		return line.startsWith( "Action:" );
	}

	/**
	 * Detect a continuation history line
	 * @param line the line to check
	 * @return true if the line appears to be a continuation line
	 */
	static boolean isContinuationLine( String line )
	{
		// heuristic to determine whether the line is a continuation line:  no username value
		return StringUtils.isBlank( StringUtils.substring( line, 0, USER_NAME_OFFSET ) );
	}

	/**
	 * Determine whether a line is the start of a comment block
	 * @param line the line to check
	 * @return true if this is the start of a comment block
	 */
	static boolean isCommentLine( String line )
	{
		return line.startsWith( HISTORY_COMMENTS_PREFIX );
	}

	/**
	 * Parse comment lines
	 * @param lines the list of comment lines
	 * @return the comments
	 */
	private static String parseComments( List<String> lines )
	{
		// Lines before the first comment line are dropped. Every line after it is appended on a
		// new line, whatever it contains. Returns null if there is no comment line.
		StringBuilder comments = null;
		for( String line : lines )
		{
			if( comments == null )
			{
				if( isCommentLine( line ))
				{
					comments = new StringBuilder();
					comments.append( line.substring( HISTORY_COMMENTS_PREFIX.length() ) );
				}
			}
			else
			{
				comments.append( '\n' ).append( line );
			}
		}
		return comments == null ? null : comments.toString();
	}

	private static String parseAction( String action )
	{
		String[] tokens = StringUtils.split( action );
		// An action that is only whitespace fails here with IllegalArgumentException, not
		// ScmCommunicationException.
		Validate.isTrue( !ArrayUtils.isEmpty( tokens ), "No action found in: " + action );
		return tokens[ 0 ];
	}

	/**
	 * Given the output of a Surround "history" command, parse it into a list of {@link SurroundHistory} objects
	 * @param output the output
	 * @return history line objects
	 * @throws ScmCommunicationException if an error occurs
	 */
	public static List<SurroundHistory> parse( String[] output ) throws ScmCommunicationException
	{
		// translate output into SurroundHistory objects, gather detailed output comments
		List<SurroundHistory> history = new ArrayList<SurroundHistory>();
		List<String> lineBuffer = new ArrayList<String>();
		parse( output, history, lineBuffer );

		// process any pending comments that come after the last history line
		processComments( history, lineBuffer );

		// remove duplicate versions (in the event we have multi-file changelists)
		Log log = ScmUtils.getLog().isDebugEnabled() ? ScmUtils.getLog() : null;
		
		// Only adjacent records with the same version are merged, keeping the first. Duplicates
		// that are not adjacent stay in the list.
		List<SurroundHistory> filteredHistory = new ArrayList<SurroundHistory>();
		String currentVersion = null;
		for( SurroundHistory record : history )
		{
			if( !StringUtils.equals(currentVersion, record.getVersion()))
			{
				filteredHistory.add( record );
				currentVersion = record.getVersion();
				if( log != null )
					log.debug( "Found history record: " + record );
			}
			else
			{
				if( log != null )
					log.debug( "Ignoring history record: " + record );
			}
		}

		return filteredHistory;
	}

	private static void parse( String[] output, List<SurroundHistory> history, List<String> lineBuffer )
	{
		// A line ending in "user version date" starts a record. Every other line is buffered until
		// the next record.
		for( String line : output ) {
			SurroundHistory record = parseHistory( line );
			if( record != null ) {
				// This must run before processComments. It takes the action line out of the
				// buffer, which would otherwise be appended to the previous record's comments.
				String action = reconcileAction( lineBuffer, line );
				action = processChangelist( record, action );

				// update the history entry and reset the line buffer
				record.setAction( parseAction( action ) );

				// Buffered lines belong to the previous record, so they are attached before this
				// record is added. A comment block that appears before any record fails the
				// Validate check.
				processComments( history, lineBuffer );

				lineBuffer.clear();
				history.add( record );
			}
			else {
				lineBuffer.add( line );
			}
		}
	}

	private static String processChangelist( SurroundHistory record, String action )
	{
		// For "Check in (Changelist: A) x", the prefix is "Check in " and the description is "A".
		// Only the prefix is kept as the action text.
		ChangelistLine changelistLine = ChangelistLine.parse( action );
		if( changelistLine != null ) {
			record.setChangelistDescription( changelistLine.getDescription() );

			// strip out the changelist from the line
			if( null != changelistLine.getPrefix() )
				return changelistLine.getPrefix();
		}
		return action;
	}

	/**
	 * Process history comments if present
	 * @param history the history line objects
	 * @param lineBuffer the lines containing comments
	 */
	private static void processComments( List<SurroundHistory> history, List<String> lineBuffer )
	{
		if( !lineBuffer.isEmpty() ) {
			String comments = parseComments( lineBuffer );
			if( comments != null ) {
				// Comments with no earlier record raise IllegalArgumentException.
				Validate.isTrue( !history.isEmpty(), "Can't reconcile comments to history version" );
				history.get( history.size() - 1 ).setComments( comments );
			}
		}
	}

	/**
	 * Reconcile history action, which sometimes is on a separate line
	 * @param lineBuffer preceeding comments
	 * @param line the current history line
	 * @return the action name
	 */
	private static String reconcileAction( List<String> lineBuffer, String line )
	{
		String action;
		// On a continuation line the action is the previous buffered line. It is removed so it
		// isn't read as a comment. An empty buffer raises IllegalArgumentException.
		if( isContinuationLine( line ) ) {
			Validate.isTrue( !lineBuffer.isEmpty(), "Can't reconcile version history continuation line" );
			action = lineBuffer.get( lineBuffer.size() - 1 );
			lineBuffer.remove( lineBuffer.size() - 1 );
		}
		else {
			action = StringUtils.substring( line, 0, USER_NAME_OFFSET );
		}
		return action;
	}

	/**
	 * Parse a single history line 
	 * @param line a single line of history output
	 * @return the {@link SurroundHistory} object for this line, or null if there is no history item on this line
	 */
	private static SurroundHistory parseHistory( String line )
	{
		// history action lines end with the form: user version date
		// sometimes the ":seconds" is missing, sometimes the am/pm is missing
		// user 11 10/21/10 5:05:02 PM

		SurroundDateParser parser = new SurroundDateParser( line );
		Date date = parser.parseDate();
		if( date != null ) {
			// user 11
			String[] tokens = StringUtils.split( parser.getPrefix().trim() );
			// With fewer than two tokens the line is buffered, not treated as a record.
			if (tokens.length >= 2) {
				String version = tokens[ tokens.length - 1 ];
				// A version that NumberUtils.parseInteger maps to the -1 default rejects the line
				// as a record.
				if( NumberUtils.parseInteger( version, -1 ) != -1 ) {
					String user = tokens[ tokens.length - 2 ];
					return new SurroundHistory( "", user, version, date );
				}
			}
		}

		return null;
	}

	String getChangelistDescription()
	{
		return _changelistDescription;
	}

	private void setChangelistDescription( String changelistDescription )
	{
		_changelistDescription = changelistDescription;
	}

	String getVersion()
	{
		return _version;
	}

	private void setAction( String action )
	{
		_action = action;
	}

	/**
	 * @param comments the comments to set
	 */
	public void setComments( String comments )
	{
		this._comments = comments;
	}

	/**
	 * Holds the three parts of a line that contains "(Changelist: ...)".
	 */
	static class ChangelistLine
	{
		private String prefix;
		private String description;
		private String postfix;

		/**
		 * Does the given line matched a changelist description pattern
		 * @param line the line to check
		 * @return true if the line matches a changelist line
		 */
		public boolean matches( String line )
		{
			Matcher m = PATTERN_CHANGELIST_NAME.matcher( line );
			// The fields are overwritten only on a successful match.
			if( m.matches() ) {
				prefix = m.group( 1 );
				description = m.group( 2 );
				postfix = m.group( 3 );
				return true;
			}
			return false;
		}

		/**
		 * @return the prefix
		 */
		public String getPrefix()
		{
			return prefix;
		}

		/**
		 * @return the description
		 */
		public String getDescription()
		{
			return description;
		}

		/**
		 * @return the postfix
		 */
		public String getPostfix()
		{
			return postfix;
		}

		/**
		 * Parse a potential changelist line
		 * @param line the line to parse
		 * @return the changelist line object
		 */
		public static ChangelistLine parse( String line )
		{
			ChangelistLine changelistLine = new ChangelistLine();
			return changelistLine.matches( line ) ? changelistLine : null;
		}

		/**
		 * Standard changelist Surround history format:
		 * <pre>
		 * Revision [revNum] of [filename] (Changelist: [changelistName])
		 * </pre>
		 */
		private static final Pattern PATTERN_CHANGELIST_NAME = Pattern.compile( "(.*)\\(Changelist: (.*)\\)(.*)" );
	}
}
