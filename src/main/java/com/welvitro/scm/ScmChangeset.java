package com.welvitro.scm;

import com.welvitro.CollabClientUnexpectedException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.impl.clearcase.ClearCaseClientConfiguration;
import com.welvitro.scm.impl.clearcase.ClearCaseScmVersion;
import com.welvitro.scm.impl.clearcase.ClearCaseUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Describes a set of changes in one or multiple files.
 * The <code>ScmChangeset</code> is basically a list of differences between two versions
 * or a local checkout and its base version in the version control system.
 */
public class ScmChangeset
{
	public static final String LOCAL_REVISION_SPECIFIER = "local";
	
	/**
	 * Counts each committed change once by its newer side, so a deleted file (null newer) still
	 * counts.
	 */
	public int getNumVersions()
	{
		return versionsNewer.size() + checkouts.size();
	}
	
	/**
	 * Read-only views of the live lists, not copies; later additions show through.
	 */
	public List<IScmVersion> getOlderVersions()
	{
		return Collections.unmodifiableList(versionsOlder);
	}

	public List<IScmVersion> getNewerVersions()
	{
		return Collections.unmodifiableList(versionsNewer);
	}

	public List<IScmLocalCheckout> getLocalCheckouts()
	{
		return Collections.unmodifiableList(checkouts);
	}

	public List<IScmVersion> getLocalCheckoutBases()
	{
		return Collections.unmodifiableList(checkoutBases);
	}
	
	/**
	 * Gets the authors of the changes in the specific source control change lists.
	 * @return A set of author names.
	 */
	public Set<String> getAuthors() throws ScmCommunicationException 
	{
		// Only committed newer versions are consulted; local checkouts and deleted files (null)
		// add no author, and blank authors are dropped.
		HashSet<String> result = new HashSet<String>();
		for (IScmVersion vers : versionsNewer) 
		{
			if (vers != null) 
			{
				String author = vers.getCommitInfo(new NullProgressMonitor()).getAuthor();
				if (StringUtils.isNotBlank(author)) 
				{
					result.add(author);
				}
			}
		}
		return result;
	}

	/**
	 * Gets a textual representation of the changeset authors.
	 * @return "(multiple)" if there are multiple authors, the
	 *         name of the author if there is only one author, or "(none)"
	 *         if there are no authors.
	 */
	public String describeAuthors() throws ScmCommunicationException 
	{
		// For example, authors {"a"} give "a" and {"a","b"} give "(multiple)".
		String author;
		Set<String> authors = getAuthors();
		if (authors.size() == 0) 
		{
			author = "(none)";
		}
		else 
		{
			if (authors.size() == 1) 
			{
				author = authors.iterator().next();
			}
			else 
			{
				author = "(multiple)";
			}
		}
		return author;
	}

	/**
	 * Gets the comments of the changes in the specific source control change lists.
	 * @return A set of comments.
	 */
	public Set<String> getComments() throws ScmCommunicationException 
	{
		HashSet<String> result = new HashSet<String>();
		for (IScmVersion vers : versionsNewer) 
		{
			if (vers != null) 
			{
				String comment = vers.getCommitInfo(new NullProgressMonitor()).getComment();
				if (StringUtils.isNotBlank(comment)) 
				{
					result.add(comment);
				}
			}
		}
		return result;
	}

	/**
	 * Gets a textual representation of the changeset comments.
	 * @return A textual representation of the changeset comments.
	 * @see #describeAuthors()
	 */
	public String describeComents(String commentOverride) throws ScmCommunicationException 
	{
		// Any non-null override wins, even an empty one; only null falls back to the collected
		// comments.
		String comment = commentOverride;
		if (commentOverride == null) 
		{
			Set<String> comments = getComments();
			if (comments.size() == 0) 
			{
				comment = "(none)";
			}
			else
			{
				if (comments.size() == 1) 
				{
					comment = comments.iterator().next();
				}
				else 
				{
					comment = "(multiple)";
				}
			}
		}
		return comment;
	}
	
	/**
	 * Gets a list of unique dates in descending order.
	 */
	public List<Date> getDates() throws ScmCommunicationException
	{
		// Duplicates are removed by Date.equals, so only dates equal to the millisecond collapse.
		ArrayList<Date> result = new ArrayList<Date>();
		for (IScmVersion vers : versionsNewer) 
		{
			if (vers != null) 
			{
				IScmCommitInfo commitInfo = vers.getCommitInfo(new NullProgressMonitor());
				if (commitInfo != null) 
				{
					Date dt = commitInfo.getDate();
					if (dt != null) 
					{
						if (!result.contains(dt)) 
						{
							result.add(dt);
						}
					}
				}
			}
		}
		// Newest first, so index 0 is the most recent date.
		Comparator<Date> cmp = Collections.reverseOrder();
		Collections.sort(result, cmp);
		return result;
	}
	
	/**
	 * Gets the most recent date from a set of dates.
	 * @return Gets the most recent date, or the current UTC date if there are no dates.
	 * @see #getDates()
	 */
	public Date getMostRecentDate() throws ScmCommunicationException
	{
		Date dt;
		List<Date> changesetDates = getDates();
		// With no commit dates, such as a changeset of only local checkouts, the current UTC time
		// is used. Both other branches take index 0, the newest.
		if (changesetDates.isEmpty()) 
		{
			dt = UtcDateUtils.UTC();
		} 
		else 
		{
			if (changesetDates.size() == 1 ) 
			{
				dt = changesetDates.get(0);
			}
			else
			{
				dt = changesetDates.get(0);
			}
		}
		return dt;
	}
	
	/**
	 * Checks whether the changeset is empty.
	 * @return True if this content changeset is empty.
	 */
	public boolean isEmpty()
	{
		// Null entries still count, so a changeset holding only a deleted file is not empty.
		return (  versionsOlder.isEmpty() 
			&& versionsNewer.isEmpty() 
			&& checkoutBases.isEmpty() 
			&& checkouts.isEmpty() );
	}
	
	/**
	 * Adds a new set of content changes to this change set.
	 * @param versionOlder The older version, or <code>null</code> if a newly added file.
	 * @param versionNewer The newer version, or <code>null</code> if a deleted file.
	 */
	public void addChange(IScmVersion versionOlder, IScmVersion versionNewer)
	{
		// A checkout passed as the newer side goes to the checkout lists with versionOlder as its
		// base, keeping the pairs aligned.
		if( versionNewer instanceof IScmLocalCheckout) {
			addLocalCheckout( (IScmLocalCheckout) versionNewer, versionOlder );
		}
		else {
			// Both sides are appended together, even when null, to keep indices aligned.
			versionsOlder.add(versionOlder);
			versionsNewer.add(versionNewer);
		}
	}
	
	/**
	 * Adds a local checkout to this change set.
	 * @param localCheckout An instance of <code>IScmLocalCheckout</code>. The base version can be obtained using
	 *        {@link IScmLocalCheckout#getBaseVersion()} if required.
	 * @param baseVersion The base version of the <code>localCheckout</code>, or <code>null</code>
	 *        if a new file that has not yet been committed.
	 */
	public void addLocalCheckout( IScmLocalCheckout localCheckout, IScmVersion baseVersion ) 
	{
		checkouts.add( localCheckout );
		checkoutBases.add( baseVersion );
	}
	
	/**
	 * Adds a local checkout to this change set.
	 * @param localCheckout Instance of <code>IScmLocalCheckout</code>. 
	 * @param isForCommittedRevisions Indicates whether the base version should be added separately (if the file already has been committed).
	 * @param monitor Progress monitor instance. 
	 * @throws ScmCommunicationException Thrown in case of an SCM communication error.
	 */
	public void addLocalCheckout(IScmLocalCheckout localCheckout, boolean isForCommittedRevisions, IProgressMonitor monitor) 
			throws ScmCommunicationException 
	{
		if (localCheckout == null) 
		{
			throw new CollabClientUnexpectedException("Internal Error: No local checkout.");
		}
		// Four units: base lookup, state, modification check and the add. Short-circuiting skips
		// some sub-monitors, and done() covers their units.
		monitor.beginTask("Adding local checkout", 4);
		IScmVersion base = localCheckout.getBaseVersion(new SubProgressMonitor(monitor, 1));
		// an unmodified, non-reverted checkout is represented by its committed base version
		boolean alreadyCommitted = isForCommittedRevisions && base != null
				&& localCheckout.getState(new SubProgressMonitor(monitor, 1)) != IScmCommitInfo.State.REVERTED
				&& !localCheckout.isLocallyModified(new SubProgressMonitor(monitor, 1));
		// Otherwise, when the flag is false, there is no base, or the checkout is reverted or
		// modified, it is stored as a checkout with its base, which may be null.
		if (alreadyCommitted) 
		{
			addVersionWithPrevious(base, new SubProgressMonitor(monitor, 1));
		}
		else 
		{
			addLocalCheckout(localCheckout, base);
		}
		monitor.done();
	}

	/**
	 * Loads the previous revision of the specified <code>IScmVersion</code> object and adds both as a change.
	 * @param version Instance of <code>IScmVersion</code>. 
	 * @param monitor A progress monitor instance. 
	 * @throws ScmCommunicationException Thrown in case of an SCM communication error.
	 */
	public void addVersionWithPrevious(IScmVersion version, IProgressMonitor monitor) 
			throws ScmCommunicationException 
	{
		monitor.beginTask("Adding version with previous", 1);
		monitor.subTask("Loading version info for " + version.getDepotPath());
		// Requests at most two entries; index 1 is taken as the predecessor.
		List<IScmVersion> versions = version.getHistory(2, new SubProgressMonitor(monitor, 1));
		// An empty history throws IllegalArgumentException.
		Validate.isTrue(versions.size() > 0);
		if (versions.size() > 1) 
		{
			this.addChange(versions.get(1), version);
		}
		else 
		{
			// With no predecessor, the version is recorded as a newly added file.
			this.addChange(null, version);
		}
		monitor.worked(1);
		monitor.done();
	}
	
	/**
	 * A ver of "local" in any case means depotPath is a local file; a blank verPrev means the
	 * predecessor is used. Two progress units: lookup, then predecessor or add.
	 */
	public void addVersionsByName(IScmClientConfiguration scc, String depotPath, String ver, String verPrev, IProgressMonitor monitor)
			throws ScmCommunicationException, ScmProcessingException {
		monitor.beginTask("Adding versions by name", 2);
		IScmVersion verOlder;
		boolean usePredecessor = StringUtils.isBlank(verPrev);
		
		File localFile = new File(depotPath);
		if( LOCAL_REVISION_SPECIFIER.equalsIgnoreCase(ver) ) {
			if (!localFile.exists())
				throw new ScmCommunicationException("File does not exist: " + localFile.getAbsolutePath());
			
			if (localFile.isDirectory())
				throw new ScmCommunicationException(localFile.getAbsolutePath() + " is Directory.");
			
			IScmLocalCheckout localCheckout = scc.getLocalCheckout(localFile, new SubProgressMonitor(monitor, 1));
			if( localCheckout == null ) {
				throw new ScmUncontrolledFileException(scc.getScmSystem(), localFile);
			}
			if( usePredecessor ) {
				// False keeps the file as a checkout even when it is unmodified.
				this.addLocalCheckout(localCheckout, false, new SubProgressMonitor(monitor, 1));
			}
			else {
				// A null result from getVersion is stored as a null base, the same as an
				// uncommitted new file.
				verOlder = scc.getVersion(new Tuple(new String[]{depotPath, verPrev}), new SubProgressMonitor(monitor, 1));
				this.addLocalCheckout(localCheckout, verOlder);
			}
		}
		else {
			IScmVersion verNewer = scc.getVersion(new Tuple(new String[]{depotPath, ver}), new SubProgressMonitor(monitor, 1));
			// Null means this SCM system does not support version lookup by name.
			if( verNewer == null ) {
				throw new ScmCommunicationException("Unsupported Operation (getVersion) requested for " + scc.getScmSystem().getName());
			}
			if( usePredecessor ) {
				List<IScmVersion> versions = verNewer.getHistory(2, new SubProgressMonitor(monitor, 1));
				// No earlier history means older is null, recorded as an added file.
				verOlder = versions.size() > 1 ? versions.get(1) : null;
			}
			else {
				verOlder = scc.getVersion(new Tuple(new String[]{depotPath, verPrev}), new SubProgressMonitor(monitor, 1));
			}
			this.addChange(verOlder, verNewer);
		}
		monitor.done();
	}

	/**
	 * ClearCase variant. Deleted resolves named versions through getScmVersionFromDeletedFile. If
	 * checkModified is false, a pair whose version strings match is skipped.
	 */
	public void addVersionsByNameInClearCase(IScmClientConfiguration scc, String depotPath, String reqVersion, String prevVersion,
											 boolean deleted, boolean checkModified, IProgressMonitor monitor)
			throws ScmCommunicationException, ScmProcessingException {
		monitor.beginTask("Adding versions by name", 2);
		IScmVersion verOlder;
		boolean usePredecessor = StringUtils.isBlank(prevVersion);

		File localFile = new File(depotPath);
		if( LOCAL_REVISION_SPECIFIER.equalsIgnoreCase(reqVersion) ) {
			if (!localFile.exists())
				throw new ScmCommunicationException("File does not exist: " + localFile.getAbsolutePath());

			// View-extended paths skip the directory check.
			if (!ClearCaseUtils.isViewExtendedPath(depotPath) && localFile.isDirectory())
				throw new ScmCommunicationException(localFile.getAbsolutePath() + " is Directory.");

			// A view-extended path is canonicalized before the checkout lookup.
			if( ClearCaseUtils.isViewExtendedPath(localFile.getPath()) ) {
				localFile = ClearCaseUtils.canonicalize(localFile);
			}

			IScmLocalCheckout localCheckout = scc.getLocalCheckout(localFile, new SubProgressMonitor(monitor, 1));
			if( localCheckout == null ) {
				throw new ScmUncontrolledFileException(scc.getScmSystem(), localFile);
			}
			if( usePredecessor ) {
				this.addLocalCheckout(localCheckout, false, new SubProgressMonitor(monitor, 1));
			}else {
				if (deleted) {
					File f = new File(depotPath);
					// The cast requires scc to be a ClearCaseClientConfiguration, or a
					// ClassCastException is thrown.
					verOlder = ClearCaseScmVersion.getScmVersionFromDeletedFile(
							(ClearCaseClientConfiguration) scc, f, prevVersion, new SubProgressMonitor(monitor, 1));
					this.addLocalCheckout(localCheckout, verOlder);
				} else {
					verOlder = scc.getVersion(new Tuple(new String[]{depotPath, prevVersion}), new SubProgressMonitor(monitor, 1));
					this.addLocalCheckout(localCheckout, verOlder);
				}
			}
		}
		else {
			IScmVersion verNewer;
			if (deleted) {
				File f = new File(depotPath);
				verNewer = ClearCaseScmVersion.getScmVersionFromDeletedFile(
						(ClearCaseClientConfiguration) scc, f, reqVersion, new SubProgressMonitor(monitor, 1));
			} else {
				verNewer = scc.getVersion(new Tuple(new String[]{depotPath, reqVersion}), new SubProgressMonitor(monitor, 1));
			}

			if( verNewer == null ) {
				throw new ScmCommunicationException("Unsupported Operation (getVersion) requested for " + scc.getScmSystem().getName());
			}

			if( usePredecessor ) {
				List<IScmVersion> versions = verNewer.getHistory(2, new SubProgressMonitor(monitor, 1));
				verOlder = versions.size() > 1 ? versions.get(1) : null;
			}else {
				if (deleted) {
					File f = new File(depotPath);
					verOlder = ClearCaseScmVersion.getScmVersionFromDeletedFile(
							(ClearCaseClientConfiguration) scc, f, prevVersion, new SubProgressMonitor(monitor, 1));
				} else {
					verOlder = scc.getVersion(new Tuple(new String[]{depotPath, prevVersion}), new SubProgressMonitor(monitor, 1));
				}

			}

			// If the version between verNewer and verOlder is same, do not upload
			if (!checkModified && verOlder != null && verNewer.getVersion().equalsIgnoreCase(verOlder.getVersion())) {
				// Nothing is added for this file; the version strings were compared ignoring case.
				monitor.done();
				return;
			}

			this.addChange(verOlder, verNewer);
		}
		monitor.done();
	}

	/**
	 * Adds a list of changes. If a change has changed files which have previously been committed, 
	 * the previous versions are included in this change set.
	 * 
	 * @param changes A list of <code>IScmChangelist</code> objects.
	 */
	public void addAtomicChanges(Collection<IScmChangelist> changes, IProgressMonitor monitor) 
			throws ScmCommunicationException 
	{
		// Each change gets 100 units. Cancellation is checked only after a change completes.
		monitor.beginTask("Adding changes", changes.size() * 100);
		for (IScmChangelist change : changes) {
			addAtomicChange(change, new SubProgressMonitor(monitor, 100));
			if (monitor.isCanceled()) 
			{
				break;
			}
		}
		monitor.done();
	}
	
	public void addAtomicChange(IScmChangelist change, IProgressMonitor monitor) throws ScmCommunicationException 
	{
		// Four quarters: fetch checkouts, add checkouts, fetch versions, add versions. A null list
		// consumes its adding quarter directly.
		monitor.beginTask("Adding change " + change.getId(), 100);
		monitor.subTask("Loading version control data");
		List<IScmLocalCheckout> checkouts = change.getLocalCheckouts(new SubProgressMonitor(monitor, 25));
		if (checkouts != null) 
		{
			IProgressMonitor coMonitor = new SubProgressMonitor(monitor, 25); 
			coMonitor.beginTask("Adding local checkouts", checkouts.size());
			for (IScmLocalCheckout localCheckout : checkouts) 
			{
				// Cancellation is read from the outer monitor, which stops the loop between
				// checkouts.
				if (monitor.isCanceled()) 
				{
					break;
				}
				// False keeps every checkout as a checkout, even an unmodified one.
				addLocalCheckout(localCheckout, false, new SubProgressMonitor(coMonitor, 1));
			}
			coMonitor.done();
		}
		else
		{
			monitor.worked(25);
		}
		List<IScmVersion> versions = change.getVersions(new SubProgressMonitor(monitor, 25));
		if (versions != null) {
			IProgressMonitor verMonitor = new SubProgressMonitor(monitor, 25);
			verMonitor.beginTask("Adding revisions", versions.size() * 2);
			for (IScmVersion version : versions) {
				if (monitor.isCanceled()) 
				{
					break;
				}
				addVersionWithPrevious(version, new SubProgressMonitor(verMonitor, 1));
			}
			verMonitor.done();
		}
		else
		{
			monitor.worked(25);
		}
		monitor.done();
	}
	
	/**
	 * Two pairs of parallel lists: versionsOlder[i] pairs with versionsNewer[i], and
	 * checkoutBases[i] with checkouts[i]. Entries may be null for added or deleted files and
	 * uncommitted checkouts, so every add must append to both lists of a pair.
	 */
	private final List<IScmVersion> versionsOlder = new ArrayList<IScmVersion>();
	private final List<IScmVersion> versionsNewer = new ArrayList<IScmVersion>();
	private final List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>();
	private final List<IScmVersion> checkoutBases = new ArrayList<IScmVersion>();
}
