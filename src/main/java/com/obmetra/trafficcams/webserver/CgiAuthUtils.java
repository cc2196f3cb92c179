/*
 * Helpers for Basic login on the web server: the realm name and the user levels, where ADMIN's
 * level 2 is above VIEWER's level 1.
 */
package com.obmetra.trafficcams.webserver;

import fi.iki.elonen.NanoHTTPD;

public class CgiAuthUtils {
	static final String REALM = "camera_db";

	public enum USER_TYPE {
		VIEWER(1),
		ADMIN(2);

		final int _level;

		USER_TYPE(int level) {
			_level = level;
		}

		public int getLevel() {
			return _level;
		}
	}

	/**
	 * Sent with a 401 response so that browsers ask the user for a login.
	 */
	public static void addHeaderRequestAuth(NanoHTTPD.Response resp) {
		resp.addHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
	}
}
