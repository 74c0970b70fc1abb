package com.welvitro.util;

/**
 * Number parsing that never throws.
 */
public class NumberUtils {

	/** The integer in the text (surrounding blanks ignored), or defaultValue when null or not a number. */
	public static int parseInteger(String text, int defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
