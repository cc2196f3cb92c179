package com.obmetra.trafficcams.webserver;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;

import fi.iki.elonen.NanoHTTPD;

public class CgiAction {
	public static final String ACTION_GET = "get";
	public static final String ACTION_SET = "set";

	/**
	 * Serves the keys it supports, for the action given by the request's path.
	 */
	public static abstract class GetSetHandlerStub {
		public abstract boolean supports(String key, String action, BaseWebServer.WebRequestInfo info);

		public abstract NanoHTTPD.Response serve(String key, String action, BaseWebServer.WebRequestInfo info);

		public abstract boolean isAuthRequired();
	}
}
