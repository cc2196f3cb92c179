/*
 * Keeps in-app billing flags (database restored, purchase failed, upgraded) in static fields,
 * loaded once from a private SharedPreferences file, and keeps a bounded in-memory activity log.
 * getSingleton creates the one instance, and its constructor reads the stored flags. The setters
 * change memory only, so saveToPreferences must run to persist them. Log entries are timestamped
 * and put at the front, newest first.
 */
package com.obmetra.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.common.StringUtils;

import java.util.Date;

public class OneTimeUpgradeTracker 
{
	public static final boolean DEBUG = false;
	public static final boolean C04UM3_UPGR9D3 = false;
	
	private static final String PREF_NAME = "INAPP_BILLING";
	private static final String DB_INITIALIZED = "db_initialized";
	private static final String APP_UPGRADED = "app_upgraded";
	private static final String INAPP_FAILED = "inapp_failed";

	private static boolean g_bInAppBillingDatabaseRestored;
	private static boolean g_bInappFailed;
	private static boolean g_bUpgraded;

	/**
	 * Runs once per process, from getSingleton; each missing key defaults to false.
	 */
	private OneTimeUpgradeTracker(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		g_bInAppBillingDatabaseRestored = prefs.getBoolean(DB_INITIALIZED, false);
		g_bInappFailed = prefs.getBoolean(INAPP_FAILED, false);
		g_bUpgraded = prefs.getBoolean(APP_UPGRADED, false);
	}
	
	public void saveToPreferences(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(DB_INITIALIZED, g_bInAppBillingDatabaseRestored);
		editor.putBoolean(INAPP_FAILED, g_bInappFailed);
		editor.putBoolean(APP_UPGRADED, g_bUpgraded);
		// commit writes synchronously, so the call blocks until the file is written.
		editor.commit();
	}
	
	static OneTimeUpgradeTracker g_singleton = null;
	
	/**
	 * The outer check skips locking once the instance exists. The inner check stops two threads
	 * that both passed it from each building an instance. Once the instance exists, later contexts
	 * are ignored.
	 */
	public static OneTimeUpgradeTracker getSingleton(Context context)
	{
		if (g_singleton==null)
		{
			synchronized (OneTimeUpgradeTracker.class)
			{
				if (g_singleton==null)
					g_singleton = new OneTimeUpgradeTracker(context);
			}
		}
		return g_singleton;
	}
	
	public boolean isInappFailed()
	{
		return g_bInappFailed;
	}
	public void setInappFailed(boolean b)
	{
		g_bInappFailed = b;
	}
	public boolean isUpgraded()
	{
		return g_bUpgraded;
	}
	public void setUpgraded(boolean b)
	{
		g_bUpgraded = b;
	}

	static StringBuffer g_strLog = new StringBuffer();

	public static synchronized String getCurrentLog()
	{
		return g_strLog.toString();
	}

	public static synchronized void prependLog(String str)
	{
		// With newest text first, the length cut drops the oldest text: 2040 chars plus a 20-char
		// entry gives 2060, trimmed by 12.
		g_strLog.insert(0, str);
		
		// keep the log bounded to the most recent entries
		if (g_strLog.length() > 2048)
			g_strLog.setLength(2048);
	}
	public static void logActivity(String strActivity)
	{
		prependLog(StringUtils.timeToString(new Date()) + ": " + strActivity + "\n");
	}
	public static void logProductActivity(String strProductId, String strActivity)
	{
		prependLog(StringUtils.timeToString(new Date()) + ": " + strActivity + "\n");
	}
}
