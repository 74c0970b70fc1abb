/*
 * Runs the Subversion command-line client and turns its output into Java values for concrete
 * commands built on this base. Each run gets the stored login and client-certificate credentials
 * appended to its arguments, and a forced message locale so the English error patterns below can
 * match. The first two stderr lines are checked against known svn error texts and become typed
 * exceptions. XML stdout is fed through a SAX parser to a handler that collects element text.
 * ISO-8601 timestamps and node-kind words are converted for those handlers.
 */
package com.welvitro.scm.impl.subversion;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.CollabClientUnexpectedException;
import com.welvitro.cmdline.IDebugArgsProvider;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.CommandLineBase;
import com.welvitro.util.Hashing;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SubversionCommand extends CommandLineBase implements IDebugArgsProvider {
	/**
	 * Requires fractional seconds and a trailing Z; readIso8601Date rejects any other shape.
	 */
	private static final Pattern ZULU_DATETIME_PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d+)Z");
	/**
	 * Each constant carries the lower-case word that is passed to the svn command line as an
	 * option value.
	 */
	public enum Depth {
		EMPTY("empty"),
		FILES("files"),
		IMMEDIATES("immediates"),
		INFINITY("infinity");

		private final String optionValue;

		Depth(String optionValue) {
			this.optionValue = optionValue;
		}

		protected String getOptionValue() {
			return optionValue;
		}
	}

	protected final File svnExe;
	/**
	 * Read each time arguments are built, so a change before a run affects that run's command
	 * line.
	 */
	private String username;			// NOT FINAL!
	private String password;			// NOT FINAL!
	private String clientCertPass;		// NOT FINAL!

	public SubversionCommand(File svnExe, String username, String password, String clientCertPass) {
		super(null);
		this.svnExe = svnExe;
		this.username = username;
		this.password = password;
		this.clientCertPass = clientCertPass;
	}

	/**
	 * LC_MESSAGES=C makes svn print untranslated English messages; the patterns used by
	 * throwIfErrorFound only match that text.
	 */
	@Override
	public final Map<String,String> getAdditionalEnvironmentVariables() {
		return Collections.singletonMap("LC_MESSAGES", "C");
	}

	public final String getExe() {
		return svnExe.getPath();
	}

	/**
	 * When a username is set, a --password pair always follows, with an empty string if the
	 * password is null. The client-certificate password is added independently of the username, as
	 * a global servers config option.
	 */
	protected final void appendLoginCredentials(List<String> args) {
		if(username != null) {
			args.add("--username");
			args.add(username);
			args.add("--password");
			args.add(StringUtils.defaultString(password));
		}

		if(clientCertPass != null) {
			args.add("--config-option");
			args.add("servers:global:ssl-client-cert-password=" + clientCertPass);
		}
	}

	/**
	 * Returns a lazy view of getArgs in which the value after "--password" becomes "HIDDEN: " plus
	 * an MD5 of a fixed prefix and the password, and the certificate option is masked. The flag
	 * carries from one element to the next, so the view must be walked in order; for args list,
	 * --username, u, --password, pw, only pw is replaced.
	 */
	public List<String> getDebugArgs() {
		return Lists.transform( getArgs(), new Function<String, String>() {
			boolean maskNext = false;
			@Override
			public String apply( String input ) {
				if( maskNext ) {
					maskNext = false;
					return "HIDDEN: " + Hashing.getMD5(("PasswordMaskSecret" + input).getBytes());
				}
				else if( "--password".equals(input) ) {
					maskNext = true;
				}
				else if( input != null && input.startsWith("servers:global:ssl-client-cert-password=") ) {
					// keep the client certificate password out of debug output
					return "servers:global:ssl-client-cert-password=HIDDEN";
				}
				return input;
			}
		});
	}

	public Map<String, String> getDebugEnvironmentVariables() {
        return getAdditionalEnvironmentVariables();
	}

	/**
	 * Only the first two stderr lines are matched; the first match throws a typed exception,
	 * otherwise the base class handles the output.
	 */
	@Override
	public void processStderr(String[] stderr) throws IOException, ScmCommunicationException {
		if(stderr.length >= 1) {
			throwIfErrorFound(stderr[0]);

			if(stderr.length >= 2) {
				throwIfErrorFound(stderr[1]);
			}
		}
		super.processStderr(stderr);
	}

	/**
	 * Group 1 of the matcher is the path; it is resolved against the working directory when one is
	 * set, otherwise canonicalized after a bare drive letter is turned into its root.
	 */
	public File getPath(Matcher matcher) throws ScmCommunicationException {
        File notWcFile;
        if (getWorkingDirectory() != null){
            notWcFile = new File(getWorkingDirectory(), matcher.group(1));
        }
        else { 
            notWcFile = PathUtils.getCanonicalFile(new File(fixPath(matcher.group(1))), false);
        }
        return notWcFile;
	}

	/**
	 * Patterns are tried in a fixed order and the first that matches throws, so a line that fits
	 * two patterns gets the earlier exception. All use find except the 1.7 access-forbidden
	 * pattern, which must match the whole line.
	 */
	void throwIfErrorFound(String line) throws SubversionNotWorkingCopyException,
			SubversionPathNotFoundException,
			SubversionNotVersionedResourceException, 
			SubversionNoSuchRevisionException, 
			ScmCommunicationException {

		Matcher matcher;

		matcher = PATTERN_FILE_NOT_FOUND_ERROR.matcher(line);
		if(matcher.find()) {
			throw new SubversionPathNotFoundException(fixPath(matcher.group(1)));
		}

		matcher = PATTERN_REVISION_NOT_FOUND_ERROR.matcher(line);
		if(matcher.find()) {
			throw new SubversionPathNotFoundException(fixPath(matcher.group(1)));
		}

		matcher = PATTERN_NO_SUCH_REVISION_ERROR.matcher(line);
		if(matcher.find()) {
			throw new SubversionNoSuchRevisionException(NumberUtils.parseInteger(matcher.group(1), -1));
		}

		matcher = PATTERN_NOT_WORKING_COPY_ERROR.matcher(line);
		if(matcher.find()) {
			throw new SubversionNotWorkingCopyException(getPath(matcher), line);
		}
		matcher = PATTERN_NOT_WORKING_COPY_ERROR_17.matcher(line);
		if(matcher.find()) {
			throw new SubversionNotWorkingCopyException(getPath(matcher), line);
		}

		matcher = PATTERN_NOT_VERSIONED_RESOURCE_ERROR.matcher(line);
		if(matcher.find()) {
			throw new SubversionNotVersionedResourceException(getPath(matcher), line);
		}
		matcher = PATTERN_NOT_VERSIONED_RESOURCE_ERROR_17.matcher(line);
		if(matcher.find()) {
			throw new SubversionNotVersionedResourceException(getPath(matcher), line);
		}
		matcher = PATTERN_NOT_UNDER_VERSION_CONTROL_ERROR.matcher(line);
		if(matcher.find()) {
			throw new SubversionNotVersionedResourceException(getPath(matcher), line);
		}

		matcher = PATTERN_SERVER_CERT_NOT_TRUSTED.matcher(line);
		if(matcher.find()) {
			throw new ScmCommunicationException("Subversion server certificate is not issued by a trusted authority");
		}
		matcher = PATTERN_SERVER_CERT_NOT_TRUSTED_17.matcher(line);
		if(matcher.find()) {
			throw new ScmCommunicationException("Subversion server certificate is not issued by a trusted authority");
		}

		matcher = PATTERN_ACCESS_FORBIDDEN.matcher(line);
		if(matcher.find()) {
			throw new SubversionAccessForbiddenException(line);
		}
		matcher = PATTERN_ACCESS_FORBIDDEN_17.matcher(line);
		if(matcher.matches()) {
			throw new SubversionAccessForbiddenException(line);
		}

		matcher = PATTERN_DAV_FORBIDDEN.matcher(line);
		if(matcher.find()) {
			throw new SubversionAccessForbiddenException(line);
		}
	}

	/**
	 * On Windows, a bare "C:" refers to the current directory of that drive, so it becomes "C:/"
	 * to mean the drive root; any other path is returned unchanged.
	 */
	private String fixPath(String path) {
		if (SystemUtils.IS_OS_WINDOWS && path.length() == 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)) ) {
			return path + "/";
		}
		return path;
	}

	/**
	 * Collects character data between tags; the buffer is cleared after every start and end tag,
	 * so inside innerEndElement getLastTextNode holds the text of a leaf element.
	 */
	protected abstract static class TextNodeBuildingDefaultHandler extends DefaultHandler {
		private StringBuilder builder = new StringBuilder();

		protected final String getLastTextNode() {
			return builder.toString();
		}

		@Override
		public final void characters(char[] ch, int start, int len) {
			builder.append(ch, start, len);
		}

		@Override
		public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// The inner hook runs before clearing so a subclass sees the text collected since the
			// previous tag.
			innerStartElement(uri, localName, qName, atts);
			builder.delete(0, builder.length());
		}

		@Override
		public final void endElement(String uri, String localName, String qName) throws SAXException {
			// For name elements holding "a.txt", start clears the buffer, characters append
			// "a.txt", and this call lets the subclass read "a.txt" before the buffer is cleared
			// again.
			innerEndElement(uri, localName, qName);
			builder.delete(0, builder.length());
		}

		/**
		 * "42" gives 42; "-1" and non-numeric text, including null, become SAXException, which
		 * aborts the parse.
		 */
		protected int parseRevisionNumber(String text) throws SAXException {
			try {
				int revno = Integer.valueOf(text);
				if (revno < 0) throw new SAXException("Negative revision number encountered: " + revno);
				return revno;
			} catch (NumberFormatException nfe) {
				throw new SAXException("Could not parse revision number from text: " + text);
			}
		}

		protected abstract void innerStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException;
		protected abstract void innerEndElement(String uri, String localName, String qName) throws SAXException;
	}

	/**
	 * The whole output is parsed in one pass; a SAXException, including those thrown by handlers,
	 * is wrapped as ScmCommunicationException, while IOException passes through. The debug log
	 * decodes the bytes with the platform default charset.
	 */
	protected void processAsXml(byte[] stdout, DefaultHandler handler) throws IOException, ScmCommunicationException {
		if (ScmUtils.getLog().isDebugEnabled()) {
			ScmUtils.getLog().debug("Subversion Command Output Follows");
			ScmUtils.getLog().debug(new String(stdout));
		}
		ByteArrayInputStream inputStream = new ByteArrayInputStream(stdout);

		SAXParser parser = newSAXParser();

		try {
			parser.parse(inputStream, handler);
		} catch (SAXException e) {
			throw new ScmCommunicationException("Error while parsing XML", e);
		}
	}

	/**
	 * Only the four svn kind words are accepted; any other value, including null, throws and stops
	 * parsing.
	 */
	protected static IPathState.NodeKind toNodeKind( final String kind ) throws SAXException {
		if( "file".equals( kind ) ) {
			return IPathState.NodeKind.FILE;
		}
		else if( "dir".equals( kind ) ) {
			return IPathState.NodeKind.DIRECTORY;
		}
		else if( "none".equals( kind ) ) {
			return IPathState.NodeKind.NONE;
		}
		else if( "unknown".equals( kind ) ) {
			return IPathState.NodeKind.UNKNOWN;
		}
		throw new SAXException( "Unrecognized node kind: '" + kind + "'" );
	}

	/**
	 * A new factory is built per call; external general and parameter entities are turned off, and
	 * a parser that rejects those features keeps its defaults rather than failing.
	 */
	private static SAXParser newSAXParser() {
		SmartBearUtils.setupXmlParser();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			} catch( ParserConfigurationException e ) {
				// parser does not support these features; keep its defaults
			} catch( SAXException e ) {
				// parser does not support these features; keep its defaults
			}
			return factory.newSAXParser();
		} catch( ParserConfigurationException e ) {
			throw new CollabClientUnexpectedException( "Error acquiring SAX Parser", e );
		} catch( SAXException e ) {
			throw new CollabClientUnexpectedException( "Error acquiring SAX Parser", e );
		}
	}

	/**
	 * For a value shaped YYYY-MM-DDThh:mm:ss.fffZ, month "03" becomes 2 and the fraction is
	 * matched but dropped, giving a whole-second UTC date. Any other shape throws
	 * RuntimeException.
	 */
	protected static Date readIso8601Date(String iso8601date) {
		Matcher matcher = ZULU_DATETIME_PATTERN.matcher(iso8601date);
		if (!matcher.matches()) throw new RuntimeException("error processing date: " + iso8601date);
		int year = NumberUtils.parseInteger(matcher.group(1), -1);
		int month = NumberUtils.parseInteger(matcher.group(2), -1) - 1; // Subversion is 1-based, Java is 0-based!!!
		int day = NumberUtils.parseInteger(matcher.group(3), -1);
		int hour = NumberUtils.parseInteger(matcher.group(4), -1);
		int minute = NumberUtils.parseInteger(matcher.group(5), -1);
		int second = NumberUtils.parseInteger(matcher.group(6), -1);
		return UtcDateUtils.UTC(UtcDateUtils.createYear(year), month, day, hour, minute, second);
	}

	private static final Pattern PATTERN_FILE_NOT_FOUND_ERROR = Pattern.compile("'([^']+)' path not found", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_REVISION_NOT_FOUND_ERROR = Pattern.compile("File not found[^']+'([^']+)'", Pattern.CASE_INSENSITIVE);
	static final Pattern PATTERN_NOT_WORKING_COPY_ERROR = Pattern.compile("svn: (?:warning: )?'([^']+)' is not a working copy", Pattern.CASE_INSENSITIVE);
	static final Pattern PATTERN_NOT_VERSIONED_RESOURCE_ERROR = Pattern.compile("(.+):\\s+\\(Not a versioned resource\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_NO_SUCH_REVISION_ERROR = Pattern.compile("svn: No such revision (\\d+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_SERVER_CERT_NOT_TRUSTED = Pattern.compile("svn: OPTIONS of '.*': Server certificate verification failed: issuer is not trusted \\(.*\\)");
	private static final Pattern PATTERN_ACCESS_FORBIDDEN = Pattern.compile("svn: access to '.*' forbidden");
	private static final Pattern PATTERN_NOT_UNDER_VERSION_CONTROL_ERROR = Pattern.compile("svn: '([^']+)' is not under version control", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_DAV_FORBIDDEN = Pattern.compile("svn: PROPFIND of '.*': 403 Forbidden (.*)");

	// SVN 1.7+ patterns
	static final Pattern PATTERN_NOT_WORKING_COPY_ERROR_17 = Pattern.compile("svn: (?:warning: W155007: |E155007: )?'([^']+)' is not a working copy", Pattern.CASE_INSENSITIVE);
	static final Pattern PATTERN_NOT_VERSIONED_RESOURCE_ERROR_17 = Pattern.compile("svn: (?:warning: W155010: |E155010: )?The node '([^']+)' was not found.", Pattern.CASE_INSENSITIVE);
	static final Pattern PATTERN_SERVER_CERT_NOT_TRUSTED_17 = Pattern.compile("svn: E175002: OPTIONS of '.*': Server certificate verification failed: certificate has expired, certificate issued for a different hostname, issuer is not trusted \\(.*\\)");
	static final Pattern PATTERN_ACCESS_FORBIDDEN_17 = Pattern.compile("svn: E175013: Access to '.*' forbidden");
}
