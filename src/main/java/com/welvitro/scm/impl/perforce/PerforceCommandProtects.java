/*
 * Runs p4 protects for one user, host address and depot path, and answers permission queries from
 * the protection lines it prints. processChunks parses every data chunk into a PermissionLine and
 * fails on the first error chunk. hasAccessPermission then walks the parsed lines from last to
 * first, and the first line that decides settles the answer. permissionLines stays null until
 * processChunks has run, so queries must come after it.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.progress.IteratorWithProgress;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

class PerforceCommandProtects extends PerforceCommandBase implements IProtects
{
	public PerforceCommandProtects(CommandLineClientOptions options, String user, InetAddress host, String depotPath)
	{
		super(options);
		this.user = user;
		this.host = host;
		this.depotPath = depotPath;
	}

	@Override
	public List<String> getCommandArguments()
	{
		// The host is passed as its numeric address from getHostAddress.
		return Arrays.asList("-u", user, "-h", host.getHostAddress(), depotPath);
	}

	@Override
	public String getCommand()
	{
		return "protects";
	}


    @Override
    protected void processChunks( List<CommandChunk> chunks, IProgressMonitor monitor ) throws ScmCommunicationException
            , IOException {
		// Replaced on each call, so processing again discards the earlier lines.
		permissionLines = new ArrayList<PermissionLine>();

		// Chunks whose type is neither 1 nor 2 are skipped.
		for( CommandChunk chunk : IteratorWithProgress.getIterator(chunks, "Processing permission lines", monitor) )
		{
			// chunk type 1 is data, type 2 is an error
			if (chunk.getType() == 1)
			{
				permissionLines.add(PermissionLine.parse(chunk.getData()));
			}
			else if (chunk.getType() == 2)
			{
				throw new ScmCommunicationException("Could not call 'p4 protects': " + chunk.getData());
			}
		}

		if (log.isDebugEnabled())
		{
			log.debug("Parsed " + permissionLines.size() + " permission lines for user '" + user + "' on depot path '" + depotPath + "'");
			for (PermissionLine permissionLine : permissionLines)
			{
				log.debug(permissionLine.toString());
			}
		}
	}

	@Override
	public boolean hasAccessPermission(AccessPermission permission)
	{
		// Starts as false, so with no deciding line, or with no lines at all, access is denied.
		boolean hasAccess = false;

		// The first matching line decides.
		// IMPORTANT: we must start with the end of the list up to the beginning
		for( int i = permissionLines.size() -1; i >= 0; i-- )
		{
			PermissionLine permissionLine = permissionLines.get(i);

			// An exclusion whose level is an AccessPermission denies whatever is asked, which
			// hides every earlier grant. One whose level is an AccessRight denies only when it
			// implies the request, and otherwise the scan goes on.
			if (permissionLine.isExclusionary())
			{
				if( permissionLine.accessLevel instanceof AccessPermission )
				{
					hasAccess = false;
					break;
				}
				else if( permissionLine.accessLevel instanceof AccessRight )
				{
					if (permissionLine.accessLevel.implies(permission))
					{
						hasAccess = false;
						break;
					}
				}
			}
			else if (permissionLine.accessLevel instanceof AccessPermission && permissionLine.accessLevel.implies(permission))
			{
				// Inclusion lines grant only through an AccessPermission that implies the request;
				// inclusions with an AccessRight level never decide.
				hasAccess = true;
				break;
			}
			// else - we ignore it
		}

		return hasAccess;
	}

	enum PermissionLineTargetType
	{
        USER("user"),
        GROUP("group");

        public final String key;

		PermissionLineTargetType(String key)
		{
			this.key = key;
		}

        /**
         * Returns null for an unknown key, which PermissionLine.parse turns into an exception.
         */
        public static PermissionLineTargetType parse(String targetType)
		{
			for (PermissionLineTargetType testTargetType: values())
			{
				if (testTargetType.key.equals(targetType)) return testTargetType;
			}

			return null;
		}
	}

    static class PermissionLine
    {
        /**
         * Expects four whitespace-separated fields followed by a file path starting with // or
         * -//, where the leading minus marks an exclusion.
         */
        private static final Pattern PERMISSION_LINE_PATTERN = Pattern.compile("^(.+)\\s+(.+)\\s+(.+)\\s+(.+)\\s+(-?//.*)$");

		public PermissionLine(AccessLevel accessLevel, PermissionLineTargetType targetType, String name, String host, String files)
		{
            this.accessLevel = accessLevel;
            this.targetType = targetType;
            this.name = name;
            this.host = host;
            this.files = files;
        }

		static PermissionLine parse(String permissionLine) throws ScmCommunicationException
		{
			Matcher matcher = PERMISSION_LINE_PATTERN.matcher(permissionLine);
			if (!matcher.matches())
				throw new ScmCommunicationException("Could not parse Permission Line");

			// Tries AccessPermission first and only then AccessRight, so a key both accept is read
			// as an AccessPermission.
			AccessLevel accessLevel = AccessPermission.parse(matcher.group(1));
			if (accessLevel == null)
				accessLevel = AccessRight.parse(matcher.group(1));
			if (accessLevel == null)
				throw new ScmCommunicationException("Unrecognized Access Level '" + matcher.group(1) + "'");

			PermissionLineTargetType targetType = PermissionLineTargetType.parse(matcher.group(2));
			if (targetType == null)
				throw new ScmCommunicationException("Unrecognized permission line target type '" + matcher.group(2) + "'");

			String name = matcher.group(3);
			String host = matcher.group(4);
			String files = matcher.group(5);

			return new PermissionLine(accessLevel, targetType, name, host, files);
		}

        @Override
        public String toString()
		{
            return accessLevel.getKey() + ' ' + targetType.key + ' ' + name + ' ' + host + ' ' + files;
        }

		public final AccessLevel accessLevel;
		public final PermissionLineTargetType targetType;
		public final String name;
		public final String host;
		public final String files;

		public boolean isExclusionary()
		{
			return files.startsWith("-");
        }

		/**
		 * Compares and hashes every field by reflection, keeping equals and hashCode consistent
		 * with each other.
		 */
		@Override
		public boolean equals(Object obj)
		{
			return EqualsBuilder.reflectionEquals(this, obj);
		}

		@Override
		public int hashCode()
		{
			return HashCodeBuilder.reflectionHashCode(this);
		}
	}

    protected final String user;
    protected final InetAddress host;
    protected final String depotPath;
	/**
	 * Package-visible, and null until processChunks runs.
	 */
	List<PermissionLine> permissionLines;

	private final static Log log = LogFactory.getLog(PerforceCommandProtects.class);
}
