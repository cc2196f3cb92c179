package com.obmetra.inappbilling;

/**
 * Drops the upgrade tracker's singleton and log, which outlive a Robolectric test.
 */
public class TrackerReset {
	public static void reset() {
		OneTimeUpgradeTracker.g_singleton = null;
		OneTimeUpgradeTracker.g_strLog.setLength(0);
	}
}
