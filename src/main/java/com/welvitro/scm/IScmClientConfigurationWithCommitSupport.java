/*
 * Extends a client configuration with one extra operation: committing a list of local files under
 * a single comment.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A client configuration that can commit pending files.
 */
public interface IScmClientConfigurationWithCommitSupport extends IScmClientConfiguration
{
	/**
	 * Declares ScmCommunicationException as its only checked failure, like the query calls of the
	 * base configuration.
	 */
	void commit(List<File> files, String comment, IProgressMonitor monitor) throws ScmCommunicationException;
}
