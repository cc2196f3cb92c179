/*
 * Fetches a text reply over HTTP with the given connect and read timeout, adding a Basic
 * Authorization header when a user name is set. Any exception and any status other than 200 become
 * null; exceptions are also logged.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.common.CloseUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class WebCamUtils {
	static final String TAG = WebCamUtils.class.getSimpleName();

	/**
	 * HTTP GET of a text; basic auth when a user is given. Returns null on any failure or a reply
	 * other than 200.
	 */
	public static String loadWebCamTextManual(String strUrl, String username, String password, int iTimeoutMs) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection)new URL(strUrl).openConnection();
			conn.setConnectTimeout(iTimeoutMs);
			conn.setReadTimeout(iTimeoutMs);
			if (username != null) {
				// A null password becomes empty, so user "cam" with no password is encoded from
				// "cam:".
				String login = username + ":" + (password != null ? password : "");
				conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			is = conn.getInputStream();
			return ResourceUtils.readAsStringFromInputStream(is);
		} catch (Exception e) {
			Log.d(TAG, "loadWebCamTextManual failed: " + e);
			return null;
		} finally {
			// Runs on every exit, so the connection is also dropped after the non-200 return and
			// after exceptions.
			CloseUtils.close(is);
			if (conn != null)
				conn.disconnect();
		}
	}
}
