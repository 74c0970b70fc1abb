package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;
import com.welvitro.scm.impl.cmvc.CmvcSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.local.LocalSystem;
import com.welvitro.scm.impl.mercurial.MercurialDiffsOnlySystem;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.scm.impl.tfs.TfsSystem;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Helpers shared by the version control systems, and the registry of the systems.
 */
public final class ScmUtils
{
	private static final Log LOG = LogFactory.getLog(ScmUtils.class);

	/**
	 * The systems that {@link #getScmSystemFromToken(String)} knows, one line per system.
	 */
	private static final IScmSystem[] SYSTEMS = {
		NoneSystem.INSTANCE,
		ClearCaseSystem.INSTANCE,
		LocalSystem.INSTANCE,
		MercurialDiffsOnlySystem.INSTANCE,
		GitSystem.INSTANCE,
		CmvcSystem.INSTANCE,
		TfsSystem.INSTANCE,
	};

	private ScmUtils()
	{
	}

	/**
	 * @return the log shared by the version control code
	 */
	public static Log getLog()
	{
		return LOG;
	}

	/**
	 * Finds the system whose token or one of whose aliases is the given token, ignoring case.
	 *
	 * @return the system, or null when no system has the token
	 */
	public static IScmSystem getScmSystemFromToken(String token)
	{
		for (IScmSystem system : SYSTEMS)
		{
			if (system.getToken().equalsIgnoreCase(token))
			{
				return system;
			}
			for (String alias : system.getTokenAliases())
			{
				if (alias.equalsIgnoreCase(token))
				{
					return system;
				}
			}
		}
		return null;
	}

	/**
	 * @return the first maxContentSize bytes of the content, or the content itself when it is
	 *         not longer
	 */
	public static byte[] truncateIfNeeded(int maxContentSize, byte[] content)
	{
		if (content != null && content.length > maxContentSize)
		{
			return ArrayUtils.subarray(content, 0, maxContentSize);
		}
		return content;
	}

	/**
	 * Drops a "DOMAIN\" prefix from a user name.
	 */
	public static String stripDomainFromUsername(String user)
	{
		return user == null ? null : user.substring(user.lastIndexOf('\\') + 1);
	}

	/**
	 * Checks that the changelist was committed by the user; case and any domain are ignored.
	 *
	 * @throws ScmAccessControlException if the changelist belongs to someone else
	 */
	public static void verifyChangelistAuthor(IScmChangelist changelist, String user) throws ScmAccessControlException
	{
		String author = changelist.getCommitInfo().getAuthor();
		if (!StringUtils.equalsIgnoreCase(stripDomainFromUsername(author), stripDomainFromUsername(user)))
		{
			throw new ScmAccessControlException("You cannot access "
					+ changelist.getClientConfiguration().getScmSystem().formatChangelist(changelist.getId())
					+ " belonging to " + author);
		}
	}

	/**
	 * Reads at most maxContentSize bytes of a local file.
	 *
	 * @return the content, or null when the file does not exist or is a directory
	 */
	public static byte[] getFileContent(File file, int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (!file.isFile())
		{
			return null;
		}
		try
		{
			return Streams.readFile(file, maxContentSize, monitor);
		}
		catch (IOException e)
		{
			throw new ScmCommunicationException(e);
		}
	}

	/**
	 * Copies at most maxContentSize bytes and reads the rest of the input without keeping it, so
	 * a process writing the input is not left blocked.
	 */
	public static void copy(InputStream in, OutputStream out, int maxContentSize) throws IOException
	{
		IOUtils.copyLarge(in, out, 0, Math.max(maxContentSize, 0));
		IOUtils.skip(in, Long.MAX_VALUE);
	}
}
