/*
 * Closes a stream or other resource, doing nothing for null and ignoring any exception.
 */
package com.obmetra.common;

import java.io.Closeable;

public class CloseUtils {
	public static void close(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Exception e) {
			// ignored
		}
	}
}
