/*
 * Parses a change package id into two integers and rejects malformed input. The original string is
 * kept for toString, and ordering uses the parsed numbers.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.util.CompareUtils;

import java.text.MessageFormat;

import org.apache.commons.lang.Validate;

/**
 * A change package number of the form {@code containerId:relativeId}.
 */
public class MksChangePackageNumber implements Comparable<MksChangePackageNumber>
{
	private static final String CHANGE_PACKAGE_IS_NOT_VALID = "\"{0}\" is not a valid change package";
	private static final String CHANGE_PACKAGE_MUST_NOT_BE_NULL = "Change package must not be null";

	private final String id;
	private final int containerId;
	private final int relativeId;

	/**
	 * Every invalid input ends in IllegalArgumentException. "1:2:3" has three parts and is
	 * rejected. "12:" splits to one part because the trailing empty piece is dropped. "12:x" fails
	 * number parsing and is rethrown.
	 */
	public MksChangePackageNumber(String id)
	{
		Validate.notNull(id, CHANGE_PACKAGE_MUST_NOT_BE_NULL);
		String[] parts = id.split(":");
		Validate.isTrue(parts.length == 2, MessageFormat.format(CHANGE_PACKAGE_IS_NOT_VALID, id));
		try
		{
			containerId = Integer.valueOf(parts[0]);
			relativeId = Integer.valueOf(parts[1]);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException(MessageFormat.format(CHANGE_PACKAGE_IS_NOT_VALID, id));
		}

		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}

	/**
	 * Compares container ids first and uses the relative id only to break a tie.
	 */
	@Override
	public int compareTo(MksChangePackageNumber n)
	{
		int compare = CompareUtils.compare(containerId, n.containerId);
		if (compare == 0)
		{
			compare = CompareUtils.compare(relativeId, n.relativeId);
		}
		return compare;
	}
}
