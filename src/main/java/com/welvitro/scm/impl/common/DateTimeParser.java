package com.welvitro.scm.impl.common;

import com.welvitro.util.NumberUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for parsing input strings which supposedly represent a date/time into a Date object.
 * Assumes that the date section of the input string must always precede the time section. 
 */
public class DateTimeParser {
	
	/**
	 * Regular expression for retrieving date, time and am/pm indicator from
	 * a date/time <br/>
	 * The fractional second separator may be any character.
	 * <br/>
	 * <br/>
	 *
	 * group 1: leading characters up to time delim<br/>
	 * group 2: time delim<br/>
	 * group 3: hour<br/>
	 * group 4: minutes<br/>
	 * group 5: seconds (optional)<br/>
	 * group 6: fractional seconds<br/>
	 * group 7: trailing characters after digits. Should contain at least am/pm<br/>
	 */
	private static final Pattern PATTERN_TIME_PICKER = Pattern.compile("(.*)([^:\\d])(\\d\\d?):(\\d\\d)(:\\d\\d)?(.\\d+)?(.*)");

	/**
	 * Pattern for matching am/pm, including tokens delimited by periods
	 * and allowing for a timezone indication following. For example:
	 * <ul>
	 * <li>A.M.</li>
	 * <li>AM</li>
	 * <li>AM+0100</li>
	 * <li>a.m.</li>
	 * <li>am</li>
	 * <li>am (XXZ)</li>
	 * </ul>
	 * 
	 * Must be used in conjunction with {@linkplain #normalizeAmPm(String)} to
	 * properly normalize the AM/PM string before returning.
	 */
	private static final Pattern PATTERN_AMPM_TIMEZONE_PICKER = Pattern.compile("(\\s?)((\\D)\\.?)((\\D)\\.?)?(\\z|(\\s.*))");
	
	/**
	 * Pattern to detect a comma between month and year, for example:
	 * <p/>
	 * Wednesday, 31 Dec, 2008 9:09:57 PM
	 * <p/>
	 * If the date cannot be parsed as is, the comma is removed and parsing is retried.
	 */
	private static final Pattern PATTERN_COMMA_SEPARATED_DATE = Pattern.compile(".*\\d+\\s\\w+(, )\\d{4}+.*");
	
	/**
	 * Logger
	 */
	private static final Log LOG = LogFactory.getLog(DateTimeParser.class);
	
	/**
	 * Attempts to parse the given input string for date/time elements. Assumes
	 * that the date section of the input string must always precede the time section. 
	 * 
	 * @param dateTimeStr to parse
	 * @return a Date object representing the input string or Null if the input string cannot be
	 *         understood.
	 */
	public Date parse(String dateTimeStr) {
		if (StringUtils.isEmpty(dateTimeStr)) return null;
		
		// Group 2 needs one non-colon, non-digit character before the hour. So a string that
		// starts with the time, such as "9:05 PM", does not match. The greedy group 1 makes the
		// last h:mm in the string the one used.
		final Matcher timeMatcher = PATTERN_TIME_PICKER.matcher(dateTimeStr);
		
		if (!timeMatcher.matches()) {
			LOG.debug("Unable to parse string:'" + dateTimeStr + "'");
			return null;
		}

		// For "12/31/08 9:09:57 PM" this is "9:09:57", covering hour through fractional seconds.
		// The am/pm trailer is appended below.
		String timeStr = dateTimeStr.substring(timeMatcher.start(3), timeMatcher.start(7));
		
		// The delimiter from group 2 stays in dateStr. A space is trimmed here, and a trailing
		// comma is stripped further down.
		String dateStr = dateTimeStr.substring(0, timeMatcher.start(3)).trim();
		
		// In the Indian locale, the AM/PM marker may be at the end of the date string
		String ampm = null;
		// ampm keeps its leading space here, e.g. " AM", so the joined time reads "9:09:57 AM". In
		// this branch the trailer after the time is ignored.
		if( isLocaleIndia() && ( dateStr.endsWith(" AM") || dateStr.endsWith(" PM") ) ) {
			ampm = dateStr.substring(dateStr.length()-3);
			dateStr = dateStr.substring(0,dateStr.length()-3); 
		} else {
			// Returns null for an empty trailer or one starting with a digit. The time is then
			// parsed without am/pm.
			ampm = normalizeAmPm(dateTimeStr.substring(timeMatcher.start(7)));
		}
		
		Calendar time;

		if (ampm != null) {
			timeStr += ampm;
			if (isLocaleNewZealand()) {
				// This pattern needs seconds, so "9:09 PM" fails here and falls back to parseTime.
				DateFormat df = new SimpleDateFormat("h:mm:ss a");
				try {
					df.parse(timeStr);
					// This is the format's own Calendar, and the year, month and day set below are
					// written into it.
					time = df.getCalendar();
				} catch (final ParseException e) {
					logDateFormatException(timeStr, df);
					time = null;
				}
			} else {
				time = null;
			}
		} else {
			time = null;
		}

		final Calendar timeCal;
		if (time == null) {
			timeCal = parseTime(timeStr);
			
			if (timeCal == null) return null;
		}
		else {
			timeCal = time;
		}

		// Example: "Dec 31, 2008," becomes "Dec 31, 2008".
		dateStr = StringUtils.stripEnd(dateStr, ",");

		Date date = parseDate(dateStr);

		if (date == null) {			
			final Matcher m = PATTERN_COMMA_SEPARATED_DATE.matcher(dateStr);

			if (m.matches()) {
				// Pattern has a group which occurs right before the comma:
				final int commaIndex = m.start(1);
				// Removes only the comma and keeps the space, e.g. "31 Dec, 2008" becomes "31 Dec
				// 2008".
				dateStr = dateStr.substring(0, commaIndex) + dateStr.substring(commaIndex + 1);
				date = parseDate(dateStr);
			}
		}
		
		if (date == null) return null;

		// Only the calendar date comes from the parsed date; time of day and time zone stay from
		// timeCal. getYear counts from 1900, and getMonth is zero-based like Calendar.MONTH.
		timeCal.set(Calendar.YEAR, date.getYear() + 1900);
		timeCal.set(Calendar.MONTH, date.getMonth());
		timeCal.set(Calendar.DATE, date.getDate());

		return timeCal.getTime();
	}
	
	/**
	 * Tries the formats from most to least detailed; the first that parses wins. Returns the
	 * format's own Calendar, or null if none fit.
	 */
	protected Calendar parseTime(final String timeStr) {
		for (final DateFormat instance : getCandidateTimeFormats()) {
			try {
				instance.parse(timeStr);

				return instance.getCalendar();
			} catch (final ParseException e) {
				logDateFormatException(timeStr, instance);
			}
		}

		LOG.debug("Unable to parse time: '" + timeStr + "'");
		return null;
	}

	/**
	 * Attempts to parse the given string using a number of working formats
	 * 
	 * @param dateStr
	 * @return
	 */
	protected Date parseDate(final String dateStr) {

		// Locale-specific parsers run first and only one branch applies. A Hebrew month name
		// triggers the Hebrew parser in any locale not matched earlier. If the chosen parser
		// fails, the generic formats below still run.
		if (isLocaleRussian()) {
			Date date = parseRussianDate(dateStr);

			if (date != null) return date;
		} else if (Locale.TAIWAN.equals(Locale.getDefault())) {
			Date date = parseTaiwanese(dateStr);

			if (date != null) return date;
		} else if (Locale.CANADA.equals(Locale.getDefault())) {
			try {
				return new Date(dateStr);
			} catch (final IllegalArgumentException e) {
				// assume we didn't understand
			}
		} else if (isLocaleIsrael() || containsHebrewMonth( dateStr ) ) {
			LOG.debug( "Attempting to parse Hebrew date:: " + dateStr );
			Date date =  parseHebrewDate( dateStr );
			if( date != null )
				return date;
		}

		// DateFormat.parse(String) accepts a string whose beginning parses and ignores trailing
		// text, so list order decides which format wins.
		for (final DateFormat instance : getCandidateDateFormats()) {
			 
			try {	
				return instance.parse(dateStr);
			} catch (final ParseException e) {
				logDateFormatException(dateStr, instance);
			}
		}

		// Fall back to the deprecated Date(String) parser
		try {
			return new Date(dateStr);
		} catch (final IllegalArgumentException e) {
			// assume we didn't understand
		}

		// last chance: try to extract a date from the encoded string
		final String normalizedStr = normalizeEncodedDateString(dateStr);

		if (normalizedStr != null) {
			// The field order of the dashed string is read by the default locale's short date
			// format.
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			try {
				return df.parse(normalizedStr);
			} catch (ParseException e) {
				logDateFormatException(normalizedStr, df);
				return null; // we tried
			}
		}

		return null;
	}
	
	/**
	 * Built once per instance with the locale that is default at first use. A later change of the
	 * default locale does not affect this cache.
	 */
	protected List<DateFormat> getCandidateDateFormats() {
		if (candidateDateFormats == null) {
			candidateDateFormats = Arrays.asList(new DateFormat[] { DateFormat.getDateInstance(DateFormat.SHORT),
					DateFormat.getDateInstance(DateFormat.MEDIUM), DateFormat.getDateInstance(DateFormat.LONG),
					DateFormat.getDateInstance(DateFormat.FULL), new SimpleDateFormat("yyyy-MM-dd") });
		}
		return candidateDateFormats;
	}
	
	protected List<DateFormat> getCandidateTimeFormats() {
		if (candidateTimeFormats == null) {
			candidateTimeFormats = Arrays.asList(new DateFormat[] { DateFormat.getTimeInstance(DateFormat.FULL),
					DateFormat.getTimeInstance(DateFormat.LONG), DateFormat.getTimeInstance(DateFormat.MEDIUM),
					DateFormat.getTimeInstance(DateFormat.SHORT), new SimpleDateFormat("HH:mm:ss"),
					new SimpleDateFormat("HH:mm") });
		}
		return candidateTimeFormats;
	}

	private static boolean isLocaleRussian() {
		return isLocale(Locale.getDefault(), "ru", "RU");
	}

	private static boolean isLocaleNewZealand() {
		return isLocale(Locale.getDefault(), "en", "NZ");
	}

	/**
	 * Language and country must both match exactly, and variants are ignored.
	 */
	private static boolean isLocale(Locale locale, String language, String country) {
		return StringUtils.equals(language, locale.getLanguage()) &&
			StringUtils.equals(country, locale.getCountry());
	}

	private static boolean isLocaleIndia() {
		return isLocale(Locale.getDefault(), "en", "IN");
	}
	
	/**
	 * Array order is the month number, 0 for January, as getHebrewMonth relies on.
	 */
	private static final String[] FORMATTED_HEBREW_MONTHS = {
		"ינואר", "פברואר", "מרץ", "אפריל", "מאי", "יוני", "יולי", "אוגוסט", "ספטמבר",
		"אוקטובר", "נובמבר", "דצמבר"
	};
	
	private boolean containsHebrewMonth( String date ) {
		for( String month : FORMATTED_HEBREW_MONTHS ) {
			if( date.contains( month ) )
				return true;
		}
		return false;
	}
	
	/**
	 * Groups: day name, day number, month name, four-digit year.
	 */
	public static final Pattern PATTERN_ISRAEL_LOCALE_MATCHER = Pattern.compile( "(.+) (\\d+) (.+) (\\d{4})" );
	
	/**
	 * Expected input format: XXX 23 Month YYYY<br/>
	 * XXX is name of the Hebrew day
	 */
	private static Date parseHebrewDate( final String dateStr ) {
		Matcher matcher = PATTERN_ISRAEL_LOCALE_MATCHER.matcher(dateStr);
		if( matcher.matches() == false )
			return null;
		
		int month = getHebrewMonth( matcher.group(3) );
		if( month >= 0 ) {
			int year = NumberUtils.parseInteger(matcher.group( 4 ), -1);
			int day = NumberUtils.parseInteger(matcher.group( 2 ), -1);
			
			// Date(int,int,int) takes year minus 1900 and a zero-based month. It rolls over
			// out-of-range days, e.g. day 32 of month 0 becomes February 1.
			if (day >= 0 && year >= 0) {
				return new Date(year-1900, month, day);
			}
		}
		
		LOG.debug("Unable to parse day and year in: " + dateStr);
		return null;
	}
	
	/**
	 * 
	 * @param dateStr
	 * @return Numeric code, 0 for January, 1 for February, ...
	 */
	private static int getHebrewMonth(String dateStr) {
		
		// The first month name contained in the text wins.
		int month = 0;
		for (String monthName : FORMATTED_HEBREW_MONTHS) {
			if (StringUtils.contains(dateStr, monthName))
				return month;
			month++;
		}
		
		LOG.debug("Unrecognized Hebrew month in: " + dateStr);
		return -1;		
	}
	
	
	private static boolean isLocaleIsrael() {
		return   isLocale(Locale.getDefault(), "he", "IL")
				// "iw" is the legacy language code for Hebrew
				|| isLocale(Locale.getDefault(), "iw", "IL");
	}

	/**
	 * Normalize the trailer part of a time string. Should be called with that 
	 * part of the time string that follows the time.
	 * <p>
	 * For example:
	 * <ul>
	 * <li>PM</li>
	 * <li>P.M</li>
	 * <li>P.M. (GMT+0:00)</li>
	 * <li>PM (GMT+2:00)</li>
	 * </ul>
	 * 
	 * @param trailer
	 * @return
	 */
	static public String normalizeAmPm(final String trailer) {
		// For "P.M. (GMT+0:00)" the result is "PM (GMT+0:00)". A leading space is kept. Any one or
		// two non-digit characters are accepted, not only a, p or m.
		final Matcher ampmMatcher = PATTERN_AMPM_TIMEZONE_PICKER.matcher(trailer);

		if (ampmMatcher.matches()) {
			final StringBuilder ampm = new StringBuilder(ampmMatcher.group(1));

			if (ampmMatcher.group(4) != null) {
				// both first and second letters found (e.g. PM)
				ampm.append(ampmMatcher.group(3)).append(ampmMatcher.group(5));
			} else
				// only first letter found (e.g. P)
				switch (ampmMatcher.group(3).charAt(0)) {
				case 'a':
					ampm.append("am");
					break;
				case 'A':
					ampm.append("AM");
					break;
				case 'p':
					ampm.append("pm");
					break;
				case 'P':
					ampm.append("PM");
					break;
				default:
					ampm.append(ampmMatcher.group(3));
					break;
				}

			// Group 7 includes its leading whitespace.
			if (ampmMatcher.group(7) != null)
				ampm.append(ampmMatcher.group(7));

			return ampm.toString();
		}

		return null;
	}
	
	/**
	 * Genitive month names; array order is the month number, 0 for January.
	 */
	private static final String[] FORMATTED_RUSSIAN_MONTHS = {
		"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
		"сентября", "октября", "ноября", "декабря"
	};
	
	/**
	 * Parses a Russian date string that is in the form of: "DD month YYYY" 
	 * @param dateStr
	 * @return
	 */
	private static Date parseRussianDate(final String dateStr) {
		// Example: 6 ноября 2004 г.
		final int month = getRussianMonth(dateStr);
		if (month >= 0) {
			List<String> numericSubstrings = getNumericSubstrings(dateStr);

			// "6 ноября 2004 г." gives ["6", "2004"], i.e. day 6, year 2004, month 10. Any other
			// count or digit length, such as extra time digits, fails.
			if (numericSubstrings.size() == 2 && numericSubstrings.get(0).length() <= 2 && 
					numericSubstrings.get(1).length() == 4) {
				int year = NumberUtils.parseInteger(numericSubstrings.get(1), -1);
				int day = NumberUtils.parseInteger(numericSubstrings.get(0), -1);
				
				if (day >= 0 && year >= 0) {
					return new Date(year-1900, month, day);
				}
			} 
			LOG.debug("Unable to parse day and year in: " + numericSubstrings);
		}
		
		return null;
	}

	/**
	 * 
	 * @param dateStr
	 * @return Numeric code, 0 for January, 1 for February, ...
	 */
	private static int getRussianMonth(String dateStr) {
		
		int month = 0;
		for (String monthName : FORMATTED_RUSSIAN_MONTHS) {
			if (StringUtils.contains(dateStr, monthName))
				return month;
			month++;
		}
		
		LOG.debug("Unrecognized Russian month in: " + dateStr);
		return -1;
	}
	
	private static final Pattern PATTERN_NUMERIC_SUBSTRING = Pattern.compile("\\d+");
	
	/**
	 * 
	 * @param str
	 * @return All of the numeric substrings from a given input string
	 */
	private static List<String> getNumericSubstrings(final String str) {
		// Blank input yields an empty list, never null.
		final List<String> numericSubstrings = new ArrayList<String>();
		if (StringUtils.isNotBlank(str)) {
			final Matcher m = PATTERN_NUMERIC_SUBSTRING.matcher(str);
			while (m.find()) {
				numericSubstrings.add(m.group());
			}
		}
		return numericSubstrings;
	}
	
	/**
	 * Date/time format of the Taiwanese locale; parseDate passes the date alone, without the time.
	 */
	private static final Pattern TAIWANESE_DATE_FORMAT = Pattern.compile("(\\d{4}+)\\D+(\\d{1,2}+)\\D+(\\d{1,2}+)(?:\\D+(\\d{1,2}):(\\d{1,2}):(\\d{1,2}))?");

	/**
	 * 
	 * @param dateStr in YYYY year - MM month - DD day, optionally followed by XX hour : XX minutes : XX seconds
	 * @return Date object
	 */
	private static Date parseTaiwanese(final String dateStr) {
		final Matcher m = TAIWANESE_DATE_FORMAT.matcher(dateStr.trim());
		if (m.matches()) {
			// The groups hold digits only, so parseInt cannot throw here.
			final int year = Integer.parseInt(m.group(1));
			final int month = Integer.parseInt(m.group(2));
			final int day = Integer.parseInt(m.group(3));

			// Date expects a zero-based month
			return new Date(year - 1900, month - 1, day);
		}

		return null;
	}

	/**
	 * Some times we occasionally get strange DBCS-encoded dates
	 * 
	 * @param dateStr
	 * @return Null if the string ends with a non-ASCII character
	 */
	static String normalizeDbcsDateString( String dateStr ) {
		// A non-ASCII character also swallows the character after it. With N standing for a
		// non-ASCII character, "2008N 12N 31" becomes "2008-12-31".
		dateStr = dateStr.trim();

		final StringBuilder sbcs = new StringBuilder();

		int i = 0;
		while (i < dateStr.length()) {
			final char ch = dateStr.charAt(i);

			if (CharUtils.isAscii(ch)) {
				sbcs.append(ch);
				i++;
			} else {
				// A non-ASCII character in last place has no partner, so the whole result is null.
				if (++i == dateStr.length()) {
					return null;
				} else {
					// a non-ASCII character and the one after it become a separator
					sbcs.append('-');
					i++;
				}
			}
		}

		// Removes dashes produced at either end.
		return StringUtils.strip(sbcs.toString(), "-");
	}

	private static final Pattern PATTERN_DATE_PICKER = Pattern.compile("([^\\d]*)(\\d+)[^\\d]+(\\d+)[^\\d]+(\\d+)(.*)");
	
	/**
	 * Attempts to extract a date pattern from a date string that may contain a
	 * variant of encoding.
	 * 
	 * @param dateStr
	 *            The string spread with random characters from some Asian point
	 *            of view
	 * @return The normalized DATETIME-like string or NULL
	 */
	static public String normalizeEncodedDateString(String dateStr) {
		final String dbcsString = normalizeDbcsDateString(dateStr);

		// keep the original string if DBCS normalization failed
		if (dbcsString != null) {
			dateStr = dbcsString;
		}

		// Takes the first three digit runs separated by non-digits. For example, "x2008/12/31 y"
		// gives "2008-12-31".
		final Matcher m = PATTERN_DATE_PICKER.matcher(dateStr);

		if (!m.matches()) {
			return null;
		}

		// join the three numeric elements with dashes
		final String normalizedStr = m.group(2) + '-' + m.group(3) + '-' + m.group(4);

		LOG.debug("Normalized '" + dateStr + "' to '" + normalizedStr + "'");
		
		return normalizedStr;
	}

	/**
	 * Highly customized debug logging
	 * 
	 * @param s
	 * @param df
	 */
	private static void logDateFormatException(String s, DateFormat df) {
		// Skips building the messages when debug logging is off.
		if (!LOG.isDebugEnabled()) return;
		LOG.debug("Error parsing: '" + s + "'");

		if (df instanceof SimpleDateFormat) {
			String pattern = ((SimpleDateFormat) df).toPattern();
			LOG.debug("Pattern: [" + pattern + "]");
		} else {
			LOG.debug("DateFormat type: [" + df.getClass().getName() + "]");
		}
		
		LOG.debug("Locale: " + Locale.getDefault().getDisplayName());
	}
	
	/**
	 * List of candidate date formats tried for parsing.
	 */
	private List<DateFormat> candidateDateFormats; // STATEFUL: VARIES WITH LOCALE
	
	/**
	 * List of candidate time formats tried for parsing.
	 */
	private List<DateFormat> candidateTimeFormats; // STATEFUL: VARIES WITH LOCALE
}
