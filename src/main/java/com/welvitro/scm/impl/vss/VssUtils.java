package com.welvitro.scm.impl.vss;

import com.welvitro.scm.impl.common.WindowsRegistry;
import com.welvitro.util.PathUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Utilities for Visual SourceSafe.
 */
public final class VssUtils {

	private VssUtils() {
		// Thrown so the utility class cannot be created even through reflection.
		throw new AssertionError();
	}

	/**
	 * Returns the default path to the ss.exe command line program (VSS client).
	 * @return path to ss.exe or null if not found.
	 */
	public static String getDefaultExePath() {
		String sccServerPath = WindowsRegistry.getString( "HKLM\\Software\\Microsoft\\SourceSafe", "SCCServerPath", new NullProgressMonitor() );
		if (StringUtils.isEmpty( sccServerPath )) {
			return null;
		}
		// ss.exe is taken from the directory of the registered SCC server, for example
		// "C:\dir\server.dll" gives "C:\dir\ss.exe". Returns null if the registry value is missing
		// or empty.
		return PathUtils.joinPaths( PathUtils.getParentPath( sccServerPath), "ss.exe", '\\' );
	}

}
