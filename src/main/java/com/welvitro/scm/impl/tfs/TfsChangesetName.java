package com.welvitro.scm.impl.tfs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The id of a change list: a changeset number, bare or after a "C" ("42", "C42"), or else the name
 * of a shelveset.
 */
class TfsChangesetName {
	private static final Pattern PATTERN_CHANGESET = Pattern.compile("[Cc]?(\\d+)");

	private final String name;

	/**
	 * The bare changeset number, or null for a shelveset name.
	 */
	private final String changeset;

	TfsChangesetName(String id) {
		this.name = id;
		Matcher matcher = PATTERN_CHANGESET.matcher(id);
		this.changeset = matcher.matches() ? matcher.group(1) : null;
	}

	/**
	 * @return true when the id names a changeset
	 */
	boolean isRevision() {
		return changeset != null;
	}

	/**
	 * @return the changeset number without its "C", as "tf changeset" takes it; null for a
	 *         shelveset
	 */
	String getChangeset() {
		return changeset;
	}

	/**
	 * @return the changeset as a version spec, "C42"; null for a shelveset
	 */
	String getDecoratedChangeset() {
		return changeset == null ? null : "C" + changeset;
	}

	/**
	 * @return the id as given, which names the shelveset when it is not a revision
	 */
	String getName() {
		return name;
	}
}
