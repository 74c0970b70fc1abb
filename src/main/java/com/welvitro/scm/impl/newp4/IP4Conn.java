/*
 * Declares the operations that callers need from a version-control server connection, and every
 * one of them can fail with ScmCommunicationException. They cover connection and client
 * information, file content and history, descriptions of pending, shelved and submitted changes,
 * single and batched file-status queries, resolve records, counters, jobs and fixes, and
 * submitting or editing a change. Results come back as value types built for these methods.
 */
package com.welvitro.scm.impl.newp4;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.func.UnsafeLambda;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IP4Conn {
	public abstract P4ConnectionInfo connectionInfo()
			throws ScmCommunicationException;

	public abstract P4ClientSpec clientSpec() throws ScmCommunicationException;

	public abstract String resolveVersionSpecForDepotPath(String depotPath,
			String versionSpec) throws ScmCommunicationException;

	/**
	 * Content is not returned. It is streamed to the destination callback, which gets an
	 * InputStream and may throw IOException while reading it.
	 */
	public abstract void print(String depotPath, String revision,
			UnsafeLambda<Void, InputStream, IOException> destination)
			throws ScmCommunicationException;

	public abstract List<P4ChangeDescription> listLocalChanges()
			throws ScmCommunicationException;

	public abstract P4ChangeDescription describe(String changelist)
			throws ScmCommunicationException;

	public abstract P4ChangeDescription.P4ChangeInfo getChangelistInfo(
			String changelist) throws ScmCommunicationException;

	public abstract P4ChangeDescription describeShelved(String changelist)
			throws ScmCommunicationException;

	public abstract List<P4FileLog> fileLog(int maxCount, String path)
			throws ScmCommunicationException;

	/** All opened files on server that have been changed from the have revision */
	public abstract List<P4OpenedFile> opened(String path, String changelist)
			throws ScmCommunicationException;

	public abstract P4Fstat fstat(String path)
			throws ScmCommunicationException;

	/**
	 * These overloads narrow the status query to a changelist; fstatInteg adds a second change set
	 * to compare against.
	 */
	public abstract P4Fstat fstat(String path, String changelist)
			throws ScmCommunicationException;

	public abstract P4Fstat fstatInteg(String path, String changelist,
			String theirChangeSet) throws ScmCommunicationException;

	public abstract P4Fstat fstatShelved(String path, String changelist)
			throws ScmCommunicationException;

	/**
	 * Sames as {@link #fstatShelved(String, String)}, but fetches multiple file
	 * info at the same time, which is applicable when all files are in one
	 * changelist.
	 */
	public abstract List<P4Fstat> fstatShelvedMulti(String changelist,
			Collection<Pair<String, String>> depotPathRevisionsFileMap)
			throws ScmCommunicationException;

	/**
	 * Sames as {@link #fstat(String)}, but fetches multiple file info at the
	 * same time
	 */
	public abstract List<P4Fstat> fstatMulti(
			Collection<Pair<String, String>> depotPathRevisionsFileMap)
			throws ScmCommunicationException;

	/**
	 * Sames as {@link #fstat(String)}, but fetches multiple file info at the
	 * same time
	 */
	public abstract List<P4Fstat> fstatMulti(String path,
			Collection<Pair<String, String>> depotPathRevisionsFileMap)
			throws ScmCommunicationException;

	public abstract List<P4ResolvedFile> resolved(String path)
			throws ScmCommunicationException;

	/**
	 * The extra since argument narrows the resolve records that the one-argument overload returns.
	 */
	public abstract List<P4ResolvedFile> resolved(String path, String since)
			throws ScmCommunicationException;

	public abstract List<String> listUnchanged()
			throws ScmCommunicationException;

	/** Every file under pathSpec. */
	public abstract List<String> files(String pathSpec)
			throws ScmCommunicationException;

	/**
	 * Returns counters as a map of names to values, while getCounter fetches a single one by name.
	 */
	public abstract Map<String, String> listCounters()
			throws ScmCommunicationException;

	public abstract String getCounter(String counterName)
			throws ScmCommunicationException;

	/**
	 * Takes paths as varargs, so any number of paths can be passed in one call.
	 */
	public abstract List<P4Diff2> diff2(String... paths)
			throws ScmCommunicationException;

	public abstract P4Job job(String jobName) throws ScmCommunicationException;

	/**
	 * Returns a Set, so a change number can appear at most once in the result.
	 */
	public abstract Set<Integer> fixes(String changeset)
			throws ScmCommunicationException;

	public abstract String submit(String changeset)
			throws ScmCommunicationException;

	/**
	 * Takes a progress monitor, unlike the other methods here.
	 */
	public abstract void setChangeDescription(String changeSet,
			String description, IProgressMonitor monitor)
			throws ScmCommunicationException;

	public abstract List<P4User> getUsers() throws ScmCommunicationException;

}
