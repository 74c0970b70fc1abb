package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.ScmCommunicationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the output of the CMVC commands: one record per line, with the fields separated by '|'
 * and dates written as yyyy/MM/dd HH:mm:ss.
 */
public class CmvcOutput
{
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * One file version changed by a track.
	 */
	public static class ChangeInfo
	{
		/** The file path relative to the release. */
		public final String serverPath;
		/** The file version; for instance, "1.2". */
		public final String version;

		public ChangeInfo(String serverPath, String version)
		{
			this.serverPath = serverPath;
			this.version = version;
		}
	}

	private CmvcOutput()
	{
	}

	/**
	 * Splits a record into exactly count fields. The last field keeps any further separators, so
	 * a free text such as an abstract goes last.
	 */
	static String[] getFields(String line, int count) throws ScmCommunicationException
	{
		String[] fields = StringUtils.splitPreserveAllTokens(line, "|", count);
		if (fields == null || fields.length != count)
		{
			throw new ScmCommunicationException("Unexpected CMVC output: " + line);
		}
		return fields;
	}

	static Date parseDate(String text) throws ScmCommunicationException
	{
		try
		{
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		}
		catch (ParseException e)
		{
			throw new ScmCommunicationException("Unexpected CMVC date: " + text);
		}
	}
}
