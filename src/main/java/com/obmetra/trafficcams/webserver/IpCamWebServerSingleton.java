/*
 * start stops any running server, keeps the application context and binds a new server to the
 * saved port. Each request builds its Settings again, so changed logins take effect without a
 * restart. BaseWebServer.serve fills authInfo first, and serveRequest then picks the handler.
 */
package com.obmetra.trafficcams.webserver;

import android.content.Context;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.trafficcams.Settings;
import com.obmetra.trafficcams.webserver.cgiactions.GetSetCameraDb;

import java.io.IOException;

/**
 * The app's web server: /get and /set with the parameter key, served by the handler that
 * supports the key, on the port and with the logins from Settings.
 */
public class IpCamWebServerSingleton {
	static Context g_appContext;
	static IpCamWebServer g_server;

	static final CgiAction.GetSetHandlerStub[] HANDLERS = { new GetSetCameraDb() };

	public static Context getApplicationContext() {
		return g_appContext;
	}

	static Settings getSettings() {
		return Settings.createFromSharedPreferences(g_appContext.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE));
	}

	/**
	 * Stopping first releases the port held by an earlier server. The application context is kept
	 * because it outlives the caller's context.
	 */
	public static synchronized void start(Context context) throws IOException {
		stop();
		g_appContext = context.getApplicationContext();
		g_server = new IpCamWebServer(getSettings().getWebServerPort());
		g_server.start();
	}

	public static synchronized void stop() {
		if (g_server != null) {
			g_server.stop();
			g_server = null;
		}
	}

	static class IpCamWebServer extends BaseWebServer {
		IpCamWebServer(int port) {
			super(port);
		}

		@Override
		protected Object authenticate(String username, String password) {
			// The admin login is checked first, so a login that matches both accounts gets ADMIN.
			Settings settings = getSettings();
			if (StringUtils.equals(username, settings.getAdminUsername()) && StringUtils.equals(password, settings.getAdminPassword()))
				return CgiAuthUtils.USER_TYPE.ADMIN;
			if (StringUtils.equals(username, settings.getViewerUsername()) && StringUtils.equals(password, settings.getViewerPassword()))
				return CgiAuthUtils.USER_TYPE.VIEWER;
			return null;
		}

		@Override
		protected Response serveRequest(String uri, WebRequestInfo info) {
			// the path is the action: /get or /set
			String action = uri.substring(1);
			// key is null when the parameter is absent; each handler's supports decides what to do
			// with that.
			String key = info.parms.get("key");
			if (CgiAction.ACTION_GET.equals(action) || CgiAction.ACTION_SET.equals(action)) {
				// Handlers are tried in order. A handler whose serve returns null passes the
				// request to the next one, and when none is left the response is 404.
				for (CgiAction.GetSetHandlerStub handler : HANDLERS) {
					if (!handler.supports(key, action, info))
						continue;
					// Any valid login passes this check, viewer or admin; any check of the user's
					// level is left to the handler, which receives authInfo.
					if (handler.isAuthRequired() && info.authInfo == null) {
						Response resp = new Response(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
						CgiAuthUtils.addHeaderRequestAuth(resp);
						return resp;
					}
					Response resp = handler.serve(key, action, info);
					if (resp != null)
						return resp;
				}
			}
			return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
		}
	}
}
