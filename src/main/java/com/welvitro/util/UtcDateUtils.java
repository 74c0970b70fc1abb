package com.welvitro.util;

import java.util.Date;

/**
 * Dates in UTC.
 */
public class UtcDateUtils {

	/** The current time. */
	public static Date UTC() {
		return new Date();
	}
}
