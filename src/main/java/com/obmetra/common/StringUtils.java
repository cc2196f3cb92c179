/*
 * Small string helpers that accept null where it matters: comparing, testing for empty, formatting
 * a time, joining with a separator and replacing null with a default.
 */
package com.obmetra.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
	 * threads.
	 */
	public static String timeToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/**
	 * The separator goes in only when sb already has text: appending "a" and then "b" with ", "
	 * gives "a, b".
	 */
	public static void appendWithSeparator(StringBuilder sb, String separator, String str) {
		if (sb.length() > 0)
			sb.append(separator);
		sb.append(str);
	}

	public static String toString(String str, String defaultValue) {
		return str != null ? str : defaultValue;
	}
}
