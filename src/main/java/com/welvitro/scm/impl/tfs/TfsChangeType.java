package com.welvitro.scm.impl.tfs;

import com.welvitro.scm.IScmCommitInfo;

import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

/**
 * Parses a TFS change type such as "Add, Rename" into a set of lower-case names, here {"add",
 * "rename"}, so changeCount is 2.
 */
public class TfsChangeType {
	/**
	 * internal set of change types
	 */
	private final HashSet<String> changes;

	/**
	 * Instantiates a TfsChangeType from its string representation as returned by Tfs.
	 * @param change The string representation as returned in Tf command output.
	 * The string may consist of a comma-delimited, case-insensitive list
	 */
	public TfsChangeType(String change) {
		// A null change string becomes empty, which leaves an empty set and gives state
		// CONTROLLED.
		super();
		// tokenize
		String tokens[] = StringUtils.split(StringUtils.defaultString(change), ",");
		// populate default hashset of (hopefully) required length
		changes = new HashSet<String>(tokens.length, 1.0f);

		// populate set with lower-case, trimmed tokens
		for (String token : tokens) {
			// Tokens are trimmed and blank ones dropped, so " ,Edit, " yields only "edit".
			token = token.trim();
			if (StringUtils.isNotBlank(token)) {
				// Lower-casing makes the is* checks ignore case. A name that repeats is stored
				// once.
				changes.add(token.toLowerCase());
			}
		}
	}

	/**
	 * Determines if this represents an item added to the version repository.
	 * Some ChangeTypes (such as rename) may have this flag in addition to their
	 * primary flag.
	 * @return true if the add change type is set
	 */
	public boolean isAdd() { return changes.contains("add"); }

	/**
	 * Determines if this represents an item renamed in the version repository.
	 * Some ChangeTypes (such as delete) may have this flag in addition to their
	 * primary flag.
	 * @return true if the rename change type is set
	 */
	public boolean isRename() { return changes.contains("rename"); }

	/**
	 * Determines if this represents an item edited in the version repository.
	 * Some ChangeTypes (such as delete) may also have this flag in addition to their
	 * primary flag.
	 * @return true if the edit change type is set
	 */
	public boolean isEdit() { return changes.contains("edit"); }

	/**
	 * Determines if this represents an item deleted from the version repository.
	 * Some ChangeTypes (such as edit) may also have this flag in addition to their
	 * primary flag.
	 * @return true if the delete change type is set
	 */
	public boolean isDelete() { return changes.contains("delete"); }

	/**
	 * Determines if this represents an item "undeleted," i.e. added to the
	 * version repository from the current PendingChanges list.
	 * Some ChangeTypes (such as edit) may also have this flag in addition to their
	 * primary flag.
	 * @return true if the undelete change type is set
	 */
	public boolean isUndelete() { return changes.contains("undelete"); }

	/**
	 * Determines if this represents a branch.
	 * @return true if the branch change type is set
	 */
	public boolean isBranch() { return changes.contains("branch"); }

	/**
	 * Determines if this represents a merge.
	 * @return true if the merge change type is set
	 */
	public boolean isMerge() { return changes.contains("merge"); }

	/**
	 * Determines the IScmCommitInfo.State value related to the TFS state
	 * @return The IScmCommitInfo.State related to the TFS state
	 */
	public IScmCommitInfo.State getState() {
		// The order sets precedence: add wins over delete, and delete wins over undelete. For
		// example, "Add, Delete" gives ADDING. Edit, rename, branch or merge alone map to
		// CONTROLLED.
		if (isAdd()) {
			return IScmCommitInfo.State.ADDING;
		}
		else if (isDelete()) {
			return IScmCommitInfo.State.DELETING;
		}
		else if (isUndelete()) {
			return IScmCommitInfo.State.REVERTED;
		}
		else {
			return IScmCommitInfo.State.CONTROLLED;
		}
	}

	/**
	 * Provides debugging/assertion convenience: Returns the number of change types indicated.
	 * @return The number of different change types applied to the represented item.
	 */
	int changeCount() { return changes.size(); }
}
