/*
 * Reads a stream to its end in 4096-byte chunks and decodes all the bytes as UTF-8.
 */
package com.obmetra.webcamdrivers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceUtils {
	public static String readAsStringFromInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// The > 0 test ends the loop on a read of 0 bytes as well as at end of stream (-1).
		while ((n = is.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
