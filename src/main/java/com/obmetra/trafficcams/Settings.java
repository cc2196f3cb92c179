/*
 * A snapshot of the app's preferences. createFromSharedPreferences reads every key with a default,
 * callers change fields through the setters, and saveToSharedPreferences writes all of them back
 * in one commit. Each caller builds its own snapshot, so a change reaches other readers only after
 * it is saved. The class also reports the app version and which store installed the app.
 */
package com.obmetra.trafficcams;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.recreation.RecreationManager;

/**
 * The app's settings, kept in the SharedPreferences "SharedPrefs".
 */
public class Settings {
	static final String KEY_LAST_SET_NAME = "lastSetName";
	static final String KEY_LAST_CHANGE_LOG_SEEN = "lastChangeLogSeen";
	static final String KEY_WEB_SERVER_PORT = "webServerPort";
	static final String KEY_ADMIN_USERNAME = "adminUsername";
	static final String KEY_ADMIN_PASSWORD = "adminPassword";
	static final String KEY_VIEWER_USERNAME = "viewerUsername";
	static final String KEY_VIEWER_PASSWORD = "viewerPassword";

	static final String AMAZON_INSTALLER = "com.amazon.venezia";

	String _lastSetName;
	String _lastChangeLogSeen;
	int _webServerPort;
	String _adminUsername;
	String _adminPassword;
	String _viewerUsername;
	String _viewerPassword;

	/**
	 * Missing keys take defaults: port 8080, the logins admin/admin and viewer/viewer, and null
	 * for the last set name and the last change log version.
	 */
	public static Settings createFromSharedPreferences(SharedPreferences prefs) {
		Settings settings = new Settings();
		settings._lastSetName = prefs.getString(KEY_LAST_SET_NAME, null);
		settings._lastChangeLogSeen = prefs.getString(KEY_LAST_CHANGE_LOG_SEEN, null);
		settings._webServerPort = prefs.getInt(KEY_WEB_SERVER_PORT, 8080);
		settings._adminUsername = prefs.getString(KEY_ADMIN_USERNAME, "admin");
		settings._adminPassword = prefs.getString(KEY_ADMIN_PASSWORD, "admin");
		settings._viewerUsername = prefs.getString(KEY_VIEWER_USERNAME, "viewer");
		settings._viewerPassword = prefs.getString(KEY_VIEWER_PASSWORD, "viewer");
		return settings;
	}

	/**
	 * Every field is written, not only the changed ones, so saving an older snapshot overwrites
	 * values that another caller saved after it was read. Writing a null string removes the key,
	 * so the next read falls back to that key's default.
	 */
	public void saveToSharedPreferences(SharedPreferences prefs) {
		prefs.edit()
			.putString(KEY_LAST_SET_NAME, _lastSetName)
			.putString(KEY_LAST_CHANGE_LOG_SEEN, _lastChangeLogSeen)
			.putInt(KEY_WEB_SERVER_PORT, _webServerPort)
			.putString(KEY_ADMIN_USERNAME, _adminUsername)
			.putString(KEY_ADMIN_PASSWORD, _adminPassword)
			.putString(KEY_VIEWER_USERNAME, _viewerUsername)
			.putString(KEY_VIEWER_PASSWORD, _viewerPassword)
			.commit();
	}

	public void setLastSetName(String name) {
		_lastSetName = name;
	}

	public String getLastChangeLogSeen() {
		return _lastChangeLogSeen;
	}

	public void setLastChangeLogSeen(String version) {
		_lastChangeLogSeen = version;
	}

	public int getWebServerPort() {
		return _webServerPort;
	}

	public String getAdminUsername() {
		return _adminUsername;
	}

	public String getAdminPassword() {
		return _adminPassword;
	}

	public String getViewerUsername() {
		return _viewerUsername;
	}

	public String getViewerPassword() {
		return _viewerPassword;
	}

	/**
	 * Returns "" instead of null when the package info can't be read, so callers such as
	 * showChangeLogOncePerVersion can call equals on the result.
	 */
	public static String getVersionNumber(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Installed by Google Play. */
	public static boolean isAm(Context context) {
		return RecreationManager.isInstalledFromMarket(context);
	}

	/** Installed by the Amazon store. */
	public static boolean isAz(Context context) {
		// The constant comes first, so a null installer gives false.
		return AMAZON_INSTALLER.equals(RecreationManager.getInstallerPackageName(context));
	}
}
