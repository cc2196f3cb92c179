package com.obmetra.jsputils;

import java.net.URLEncoder;
import java.util.Base64;

public class EncodingUtils {
	/**
	 * Hidden strings stay as they are given: no decoder ships with this project.
	 */
	public static String decodeVar(String str) {
		return str;
	}

	public static String encodeVar(String str) {
		return str;
	}

	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	public static String xmlEscape(String str, boolean bEscapeApostrophe) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append(bEscapeApostrophe ? "&apos;" : "'"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Throws IllegalArgumentException when the text is not base64.
	 */
	public static byte[] base64Decode(String str) {
		return Base64.getDecoder().decode(str);
	}
}
