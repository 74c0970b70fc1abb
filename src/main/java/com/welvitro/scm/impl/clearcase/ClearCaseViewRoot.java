/*
 * Maps a local path inside a ClearCase view to a server path by cutting off the view root. Roots
 * are found by running the pwv command through ClearCaseCommandPwv and are kept in a set that
 * later calls search first. A cached root matches a path under it, or a Windows drive path that
 * becomes under it once a "\view\" segment is dropped. On Windows, when pwv gives no root, the
 * path's drive is cached as the root. The result drops a leading "/vobs" and uses forward slashes.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Get view root, the directory containing all server version folders.
 */
public class ClearCaseViewRoot
{
	/**
	 * Roots found so far for this instance; a set, so a root cached twice is stored once. Empty
	 * roots are never looked up here.
	 */
	private final Set<String> viewRoots = new HashSet<String>();

	public String getServerPath(ClearCaseClientConfiguration clientConfig, final String localPath, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		String viewRoot = getViewRoot(clientConfig, localPath, monitor);

		// A "X:\view\tag\..." path is rewritten to "X:\tag\..." so that it starts with a
		// drive-style root and the prefix cut below lines up.
		String viewStrippedPath = getViewStrippedPath(localPath, viewRoot);
		String localPathStripped = viewStrippedPath != null ? viewStrippedPath : localPath;

		// Trailing separators are removed so the cut keeps the leading separator: root "M:\v\" and
		// path "M:\v\src\a.c" give "\src\a.c", then "/src/a.c".
		viewRoot = StringUtils.stripEnd(viewRoot, "\\/");
		String serverPath = StringUtils.substring(localPathStripped, viewRoot.length());
		// Root "/view/x" and path "/view/x/vobs/p/a.c" give "/vobs/p/a.c", and dropping five
		// characters leaves "/p/a.c".
		if (serverPath.startsWith("/vobs/"))
		{
			serverPath = StringUtils.substring(serverPath, 5);
		}
		return StringUtils.replaceChars(serverPath, '\\', '/');
	}

	private String getViewRoot(ClearCaseClientConfiguration clientConfig, final String localPath, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		// The cache is searched first, so pwv only runs for paths that no known root covers.
		String viewRoot = getCachedViewRoot(localPath);
		if (viewRoot == null)
		{
			if (clientConfig != null)
			{
				viewRoot = ClearCaseCommandPwv.getViewRoot(clientConfig, new File(localPath), monitor);
				if (StringUtils.isNotEmpty(viewRoot))
				{
					addViewRoot(viewRoot);
				}
				else if (SystemUtils.IS_OS_WINDOWS)
				{
					final String drive = PathUtils.getWindowsDrive(localPath);
					if (drive != null)
					{
						viewRoot = drive;
						addViewRoot(viewRoot);
					}
				}
			}
			else
			{
				// Without a configuration no root is looked up and none is cached; the empty root
				// makes getServerPath keep the whole path.
				viewRoot = "";
			}
		}
		return viewRoot;

	}

	private String getCachedViewRoot(String localPath)
	{
		for (String viewRoot : viewRoots)
		{
			if (StringUtils.isNotEmpty(viewRoot))
			{
				if( PathUtils.isParentPathIgnoreDriveCase(viewRoot, localPath))
				{
					ScmUtils.getLog().debug(MessageFormat.format("found view root={0} for path={1}", viewRoot, localPath));
					return viewRoot;
				}

				final String viewStrippedPath = getViewStrippedPath( localPath, viewRoot );
				if( viewStrippedPath != null )
				{
					ScmUtils.getLog().debug(MessageFormat.format("found view root={0} for path={1}", viewRoot, localPath));
					return viewRoot;
				}
			}
		}
		return null;
	}

	static String getViewStrippedPath(String localPath, String viewRoot)
	{
		// mid(2, 6) takes characters 2 to 7, so "M:\view\tag\x" matches "\view\" and becomes "M:"
		// + "\tag\x" = "M:\tag\x". This only applies when the root has a drive, and the result is
		// returned only if it lies under that root.
		if( StringUtils.mid(localPath, 2, 6).equalsIgnoreCase( "\\view\\" ) &&
			PathUtils.getWindowsDrive(viewRoot) != null )
		{
			final String viewStrippedPath = StringUtils.left( localPath, 2 ) +
				StringUtils.substring( localPath, 7 );
			if( PathUtils.isParentPathIgnoreDriveCase( viewRoot, viewStrippedPath ) )
				return viewStrippedPath;
		}
		return null;
	}

	void addViewRoot(String viewRoot)
	{
		if (ScmUtils.getLog().isDebugEnabled())
		{
			ScmUtils.getLog().debug("caching view root=" + viewRoot);
		}
		viewRoots.add(viewRoot);
	}
}
