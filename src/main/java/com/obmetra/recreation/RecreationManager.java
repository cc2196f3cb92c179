/*
 * Install-related lookups: a lazily created shared instance that reports no registration, the
 * package name URL-encoded, a random per-install id kept in SharedPreferences, and the installer
 * package. The registration key getters return null, and the double-check flag is only stored.
 */
package com.obmetra.recreation;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.jsputils.EncodingUtils;

import java.util.UUID;

/**
 * Registration of an install. The registration server is not part of this project, so nothing
 * here registers an install and no registration key is held.
 */
public class RecreationManager {
	static final String KEY_DEVICE_INSTANCE_ID = "deviceInstanceId";
	static final String GOOGLE_PLAY_INSTALLER = "com.android.vending";

	static RecreationManager g_singleton;
	static boolean g_bFailedDoubleCheck;

	/**
	 * Synchronized so that concurrent first calls all get the same instance.
	 */
	public static synchronized RecreationManager getSingleton(Context context) {
		if (g_singleton == null)
			g_singleton = new RecreationManager();
		return g_singleton;
	}

	public boolean isRegistered() {
		return false;
	}

	public static String getC(Context context) {
		return EncodingUtils.urlEncode(context.getPackageName());
	}

	/**
	 * Synchronized so that two first calls can't each store a different id. commit writes before
	 * returning, so the id is saved before any caller uses it, and later calls read the same value
	 * back.
	 */
	public static synchronized String getDeviceInstanceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_DEVICE_INSTANCE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_INSTANCE_ID, id).commit();
		}
		return id;
	}

	public static String getRegKeyU() {
		return null;
	}

	public static String getRegKeyP() {
		return null;
	}

	public static void setFailedDoubleCheck(boolean b) {
		g_bFailedDoubleCheck = b;
	}

	/**
	 * Any failure here gives null, and isInstalledFromMarket treats null as not installed from the
	 * market.
	 */
	public static String getInstallerPackageName(Context context) {
		try {
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The constant comes first, so a null installer gives false instead of throwing.
	 */
	public static boolean isInstalledFromMarket(Context context) {
		return GOOGLE_PLAY_INSTALLER.equals(getInstallerPackageName(context));
	}
}
