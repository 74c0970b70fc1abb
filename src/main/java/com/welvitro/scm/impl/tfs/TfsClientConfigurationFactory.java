/*
 * Builds TfsClientConfiguration objects in two steps. A first configuration has no server and
 * holds only the executable and credentials from the options. It is passed to a workfold or
 * workspaces lookup that finds the TfsConnection, and the result is then combined with the same
 * executable and credentials. fromItem returns null when no server is found for the path, while
 * getDefault uses whatever server the lookup returns.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates configuration objects for items in the source control being able to connect to the client software(tf.exe).
 */
public class TfsClientConfigurationFactory
{
	public static TfsClientConfiguration fromItem(IScmOptions options, String path, IProgressMonitor monitor) throws ScmCommunicationException
	{
		TfsClientConfiguration noServerConfig = getServerlessConfiguration(options);
		// The lookup runs the client through the serverless configuration, so it needs only the
		// executable and credentials.
		TfsConnection server = TfsCommandWorkfold.getServerFromWorkfoldItem(noServerConfig, path, monitor);
		if (server == null)
			return null;
		return new TfsClientConfiguration(server, noServerConfig.getExe(), options.getTfsUser(), options.getTfsPasswd());
	}

	public static TfsClientConfiguration getDefault(IScmOptions options, IProgressMonitor monitor) throws ScmCommunicationException, ScmConfigurationException
	{
		TfsClientConfiguration  noServerConfig= getServerlessConfiguration(options);
		TfsConnection server = TfsCommandWorkspaces.getDefaultServer(noServerConfig, options.getTfsUser(), monitor);
		return new TfsClientConfiguration(server, noServerConfig.getExe(), options.getTfsUser(), options.getTfsPasswd());
	}

	private static TfsClientConfiguration getServerlessConfiguration(IScmOptions options)
	{
		// The null server is what makes this configuration serverless; it is only fit for commands
		// that discover the server.
		return new TfsClientConfiguration(null, options.getTfsExe(), options.getTfsUser(), options.getTfsPasswd());
	}
}
