/*
 * Holds a Perforce spec form as an ordered map of field names to values. It can be read from a
 * string, line stream, file or command output, and written back as text. loadFromStream folds
 * indented continuation lines into the preceding field, joined by newlines. writeToStream writes
 * multi-line values as tab-indented lines, the form loadFromStream reads. Fields keep the order in
 * which they were first set.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.IteratorTypedInputStream;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PerforceSpec
{
	public PerforceSpec()
	{
	}

	public PerforceSpec( String input )
	{
		try {
			// An IOException while reading is dropped, leaving whatever fields were parsed before
			// it.
			loadFromStream( new SimpleLineReader( new StringReader( input ), false, true ));
		}
		catch( IOException e ) {
			// ignored
		}
	}

	public PerforceSpec( ITypedInputStream<String> reader ) throws IOException
	{
		loadFromStream( reader );
	}

	public PerforceSpec( File file ) throws IOException
	{
		ITypedInputStream<String> reader = new SimpleLineReader( new FileReader( file ), false, true );
		try {
			loadFromStream( reader );
		}
		finally {
			reader.close();
		}
	}

	public PerforceSpec( List<CommandChunk> chunks, boolean throwOnError ) throws ScmCommunicationException
	{
		ArrayList<String> lines = new ArrayList<String>( chunks.size() );
		// Only type 1 chunks become lines. A type 2 chunk throws only when throwOnError is set,
		// and is otherwise skipped like any other type.
		for( CommandChunk chunk : chunks )
		{
			// chunk type 1 is data, type 2 is an error
			if( chunk.getType() == 1 )
			{
				lines.add( chunk.getData() );
			}
			else if( throwOnError && chunk.getType() == 2 )
			{
				throw new ScmCommunicationException( chunk.getData() );
			}
		}

		try
		{
			loadFromStream( new IteratorTypedInputStream<String>( lines ));
		}
		catch( IOException e )
		{
			throw new ScmCommunicationException( e );
		}
	}

	public void loadFromStream( ITypedInputStream<String> reader ) throws IOException
	{
		String previous = null;
		StringBuilder accum = new StringBuilder( 300 );

		String chunk;
		while( (chunk = reader.read()) != null )
		{
			// Blank lines and lines starting with # are skipped everywhere, including between the
			// continuation lines of a field.
			if( chunk.length() == 0 || (chunk.charAt( 0 ) == '#') )
			{
				continue;
			}

			// check for leading whitespace
			if( (previous != null) && Character.isWhitespace( chunk.charAt( 0 ) ) )
			{
				// Only one leading character is dropped, so a line with two tabs before "x" keeps
				// one tab. No newline goes before the first piece when the header value was empty:
				// "Description:" followed by tab-indented "first" and "second" gives
				// "first\nsecond".
				chunk = chunk.substring( 1 );  // drop leading whitespace
				if( accum.length() > 0 )
				{
					accum.append( '\n' );
				}

				accum.append( chunk );
				continue;
			}

			int colonPos = chunk.indexOf( ':' );
			// A new field needs a colon after at least one character; a line without one, outside
			// a continuation, is ignored. The open field is stored before the new one begins.
			if( colonPos > 0 )
			{
				if( previous != null )
				{
					setProperty( previous, accum.toString() );
					previous = null;
					accum = new StringBuilder( 300 );
				}

				String name = chunk.substring( 0, colonPos ).trim();
				String value = chunk.substring( colonPos + 1 ).trim();
				// A name that trims to empty opens no field, so the indented lines after it are
				// not treated as continuations.
				if( name.length() > 0 )
				{
					accum.append( value );
					previous = name;
				}
			}
		}

		// The last field has no header after it to trigger storing, so it is stored here.
		if( previous != null )
		{
			setProperty( previous, accum.toString() );
		}
	}

	public void writeToStream( Writer writer ) throws IOException
	{
		for( Map.Entry<String, String> pair : properties.entrySet() )
		{
			String key = pair.getKey();
			String[] value = Strings.breakIntoLines( pair.getValue() );

			writer.write( key );
			writer.write( ':' );

			// A value split into several lines is written as "key:" on its own line, then each
			// line tab-indented; otherwise it is written as "key: value". Each field ends with a
			// blank line.
			if( value.length > 1 )
			{
				writer.write( SystemUtils.LINE_SEPARATOR );

				for( int i = 0; i < value.length; i++ )
				{
					writer.write( '\t' );
					writer.write( value[i] );
					writer.write( SystemUtils.LINE_SEPARATOR );
				}
			}
			else
			{
				writer.write( ' ' );

				if( value.length > 0 )
				{
					writer.write( value[0] );
				}

				writer.write( SystemUtils.LINE_SEPARATOR );
			}

			writer.write( SystemUtils.LINE_SEPARATOR );
		}
	}

	public void writeToFile( File file ) throws IOException
	{
		FileWriter writer = new FileWriter( file );
		try {
			writeToStream( writer );
		}
		finally {
			writer.close();
		}
	}

	public String getSpec()
	{
		try {
			StringWriter writer = new StringWriter();
			writeToStream( writer );
			return writer.toString();
		}
		catch( IOException e ) {
			return e.getMessage();
		}
	}

	public String getProperty( String name, String defaultValue )
	{
		return StringUtils.defaultString( properties.get( name ), defaultValue );
	}

	public String getProperty( String name )
	{
		return getProperty( name, null );
	}

	public void setProperty( String name, String value )
	{
		if( log.isDebugEnabled() )
			log.debug( "set \"" + StringEscapeUtils.escapeJava( name ) + "\" to \"" + StringEscapeUtils.escapeJava( value ) + "\"" );

		// A repeated name replaces the value but keeps the position where it was first inserted.
		properties.put( name, value );
	}

	public List<String> getPropertyMulti( String name )
	{
		return Arrays.asList( Strings.breakIntoLines( getProperty( name ) ) );
	}

	public List<String> getPropertyMultiSingleLine( String name )
	{
		// Splits on runs of whitespace, so "a  b\nc" gives a, b, c. A missing field gives an empty
		// list.
		return Arrays.asList( StringUtils.split( getProperty( name, "" ) ) );
	}

	private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

	private static final Log log = LogFactory.getLog( PerforceSpec.class );
}
