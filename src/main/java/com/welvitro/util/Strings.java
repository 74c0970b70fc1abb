package com.welvitro.util;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.google.common.base.Function;
import com.google.common.base.Functions;

/**
 * String helpers.
 */
public class Strings {

	/** Compares two strings, nulls first. */
	public static int compareTo(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
	}

	/** The value in double quotes when it contains whitespace, else unchanged. */
	public static String conditionalQuote(String value) {
		return value != null && value.matches("(?s).*\\s.*") ? '"' + value + '"' : value;
	}

	/** Joins as "a, b or c" (or "and" when or is false). */
	public static String joinHumanReadable(List<String> values, boolean or) {
		return joinHumanReadable(values, Functions.<String>identity(), or, "");
	}

	/** Joins the texts of the values as "a, b or c" (or "and" when or is false), each within quote. */
	public static <T> String joinHumanReadable(List<T> values, Function<T, String> toText, boolean or, String quote) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(i == values.size() - 1 ? (or ? " or " : " and ") : ", ");
			}
			sb.append(quote).append(toText.apply(values.get(i))).append(quote);
		}
		return sb.toString();
	}

	/** Replaces {0}, {1}, ... in the template with the matching argument. */
	public static String substitute(String template, String[] args) {
		for (int i = 0; i < args.length; i++) {
			template = StringUtils.replace(template, "{" + i + "}", args[i]);
		}
		return template;
	}
}
