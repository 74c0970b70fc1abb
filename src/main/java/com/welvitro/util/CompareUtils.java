package com.welvitro.util;

/**
 * Comparison helpers.
 */
public class CompareUtils {

	/** Negative, zero or positive as a is less than, equal to or greater than b. */
	public static int compare(int a, int b) {
		return Integer.compare(a, b);
	}
}
