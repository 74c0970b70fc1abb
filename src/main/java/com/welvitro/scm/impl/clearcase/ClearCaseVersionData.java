/*
 * Holds one parsed ClearCase history record and provides static helpers for searching arrays of
 * such records. parseHistoryLine splits a line produced with standardVersionDataFormat into seven
 * tab-separated fields, parses the date with parseDate and builds an instance. createVersionCache
 * reduces a list of these records to an array of real versions. indexOfVersion and indexOfBranch
 * then search that array, by exact version path or by branch, where the branch is the version path
 * up to its last separator.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

class ClearCaseVersionData
{
	// parsed event description or event
	public String event;
	public String localPath;
	public String username;
	public Date date;
	public String action;

	// parsed version description string
	
	private String serverVersionPath;
	private String serverPrevVersionPath;
	
	public String serverContentVersionPath;
	
	/*
	 * ClearCase invokes "C date formatting routines" which depend on the system locale
	 * and parses "the well known input formats" e.g. the ones used in many system utilities like CVS and RLOG.
	 * 
	 * So if you want to support other date-time formats, just add them into 'dateFormats[]' array. 
	 */
	public ClearCaseVersionData(String _event, String _localPath, String _serverVersionPath, String _serverPrevVersionPath,
			String _username, Date _date, String _action)
	{
		event = _event;
		localPath = PathUtils.resolvePathDots(_localPath);
		serverVersionPath = _serverVersionPath;

		serverContentVersionPath = null;
		serverPrevVersionPath = _serverPrevVersionPath;
		username = _username;
		date = _date;
		action = _action;
	}

	public String getVersion()
	{
		return serverVersionPath;
	}
	
	public String getPrevVersion()
	{
		return serverPrevVersionPath; 
	}
	
	public boolean hasContent()
	{
		// Throws NullPointerException if action is null; records built by parseHistoryLine always
		// have a non-null action.
		return isCheckedOut() || action.equals("checkin");
	}
	
	public boolean isRealVersion()
	{
		return event.equals("create version") || event.equals("checkout version");
	}
	
	public boolean isInitialCreate()
	{
		return action.equals("mkelem");
	}
	
	public boolean isCheckedOut()
	{
		return ClearCaseVersionData.isCheckedOut(serverVersionPath);
	}
	
	public static boolean isCheckedOut(String version)
	{
		// Plain suffix test, so "/main/CHECKEDOUT" is checked out; version must not be null.
		return version.endsWith("CHECKEDOUT");
	}

	public static boolean isLatest(String version)
	{
		return version.endsWith("LATEST");
	}

	public String getBranchName()
	{
		return ClearCaseVersionData.getBranchName(serverVersionPath);
	}
	
	public static String getBranchName(String version)
	{
		// With "/main/dev/3", if the last separator is the final slash, the branch is "/main/dev";
		// a separator at position 0, or none at all, gives "".
		int lastSlash = PathUtils.lastIndexOfPathSeparator(version);
		return lastSlash > 0 ? version.substring(0, lastSlash) : "";
	}
	
	public int getState()
	{
		if (action.equals("mkelem"))
			return 4;
		else
			return 2;
	}
	
	public static ClearCaseVersionData parseHistoryLine(String line)
	{
		// Empty fields between adjacent tabs are still counted, so the seven positions stay
		// aligned with the format; any other field count yields null instead of a record.
		String[] parts = StringUtils.splitPreserveAllTokens(line, '\t');
		if (parts.length != 7)
			return null;
		
		Date date = parseDate(parts[5]);
		// The deprecated constructor counts years from 1900 and is lenient, so day 0 rolls back to
		// the last day of the previous month and the fallback falls just before 1990.
		if (date == null)			// never return null as date
			date = new Date(1990 - 1900, 0, 0);
				
		// Event, user name and action repeat across many records, so interning them lets equal
		// values share one String instance.
		return new ClearCaseVersionData(parts[0].intern(), parts[1], parts[2], parts[3], parts[4].intern(), date, parts[6].intern()); 
	}

	public static Date parseDate(String s)
	{
		/*
		 * Assume that an hour-only timezone specification may be present (xyz-08)
		 * and pad it to the four-digit form the patterns expect.
		 */
		if (s.matches(".*-\\d\\d"))
			s = s + "00";

		try
		{
			// Patterns are tried in array order; after the padding above, an hour-only zone such
			// as -08 reads as -0800, which the patterns ending in Z accept.
			return DateUtils.parseDate(s, dateFormats);
		}
		catch (ParseException e)
		{
			ScmUtils.getLog().debug("Error parsing date for activity");
			// A null result tells parseHistoryLine to substitute its fallback date.
			return null;
		}
	}
	
	private static final String[] dateFormats =
		new String[] { "yyyyMMdd.HHmmss", "dd-MMM-yy.HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ",
				"dd-MMM-yy.HH:mm:ssZ" };
	
	static int indexOfVersion(ClearCaseVersionData[] versions, String version)
	{
		return indexOfVersion(versions, 0, version);
	}

	/**
	 * A null or empty version returns -1 without scanning; otherwise the result is the first index
	 * at or after idx whose serverVersionPath matches exactly.
	 */
	static int indexOfVersion(ClearCaseVersionData[] versions, int idx, String version)
	{
		if (!StringUtils.isEmpty(version))
			for (int i = idx; i < versions.length; i++)
			{
				if (version.equals(versions[i].serverVersionPath))
					return i;
			}
	
		return -1;
	}
	
	static int indexOfBranch(ClearCaseVersionData[] versions, String branchName)
	{
		// Returns the first record on the given branch, or -1; branchName must not be null.
		for (int i = 0; i < versions.length; i++)
		{
			if (branchName.equals(versions[i].getBranchName()))
				return i;
		}

		return -1;
	}
	
	/**
	 * Keeps only records whose event is create version or checkout version. The first kept record
	 * with action mkelem is included, and everything after it is ignored, so history before the
	 * element's creation never enters the cache.
	 */
	public static ClearCaseVersionData[] createVersionCache(List versions)
	{
		ArrayList list = new ArrayList();
		
		for (int i = 0; i < versions.size(); i++)
		{
			ClearCaseVersionData data = (ClearCaseVersionData)versions.get(i);
			if (!data.isRealVersion())
				continue;
			
			list.add(data);

			if (data.isInitialCreate())
				break;
		}

		return (ClearCaseVersionData[])list.toArray(new ClearCaseVersionData[list.size()]);
	}

	/*
	 * Take the following argument:
	 * -fmt "%e\t%En\t%Vn\t%PVn\t%u\t%Nd\t%o\n"
	 */
	public static final String standardVersionDataFormat = "%e\\t%En\\t%Vn\\t%PVn\\t%u\\t%Nd\\t%o\\n";
}
