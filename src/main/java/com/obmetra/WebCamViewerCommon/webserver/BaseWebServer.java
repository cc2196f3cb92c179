package com.obmetra.WebCamViewerCommon.webserver;

import com.obmetra.jsputils.EncodingUtils;

import fi.iki.elonen.NanoHTTPD;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An HTTP server that reads the request's parameters and Basic login, and hands them on.
 */
public abstract class BaseWebServer extends NanoHTTPD {
	public static class WebRequestInfo {
		/** What authenticate gave for the request's Basic login; null without a valid one. */
		public Object authInfo;
		/** The query and form parameters. */
		public Map<String, String> parms;
	}

	public BaseWebServer(int port) {
		super(port);
	}

	/**
	 * Returns what the login may do, or null when it is not valid.
	 */
	protected abstract Object authenticate(String username, String password);

	protected abstract Response serveRequest(String uri, WebRequestInfo info);

	@Override
	public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
		WebRequestInfo info = new WebRequestInfo();
		info.parms = parms;
		String authorization = headers.get("authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			try {
				String login = new String(EncodingUtils.base64Decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = login.indexOf(':');
				if (colon >= 0)
					info.authInfo = authenticate(login.substring(0, colon), login.substring(colon + 1));
			} catch (IllegalArgumentException e) {
				// not base64: no login
			}
		}
		return serveRequest(uri, info);
	}
}
