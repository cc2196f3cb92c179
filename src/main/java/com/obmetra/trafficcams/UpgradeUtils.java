/*
 * Decides whether the app counts as upgraded and starts the matching upgrade screen. An upgrade
 * comes either from the one-time in-app purchase tracker or from registration with
 * RecreationManager, and either one is enough. The first time the tracker reports an upgrade in a
 * process, a background thread asks the server to confirm it; a reply starting with "Fail" clears
 * the stored upgrade and sends a second report. Upgrade screens use in-app billing when the app
 * was installed from the market or RecreationSettings.ll is true, and PaypalActivity otherwise;
 * billing falls back to PaypalActivity when it is unavailable.
 */
package com.obmetra.trafficcams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmetra.inappbilling.InAppUpgradeEntry;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.PaypalActivity;
import com.obmetra.recreation.RecreationListener;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.recreation.RecreationSettings;
import com.obmetra.webcamdrivers.WebCamUtils;

public class UpgradeUtils {
	/**
	 * Static, so the server double-check runs at most once while the class stays loaded; it is set
	 * before the thread starts, so later calls never start another check, even if this one gets no
	 * reply.
	 */
	static boolean _bInAppChecked = false;
    /**
     * Single managed product whose id is decoded once, when the class loads.
     */
    private static final InAppUpgradeEntry[] CATALOG = new InAppUpgradeEntry[] {
        new InAppUpgradeEntry(EncodingUtils.decodeVar("_EncodedARsZGCwFFwkHFRcVOF5FREI="), R.string.inapp_full_upgrade_name, InAppUpgradeEntry.Managed.MANAGED, true),
    };

	/**
	 * Needs no Context and starts no server check; true when either source reports an upgrade.
	 */
	public static boolean isUpgraded(OneTimeUpgradeTracker upgradeTracker, RecreationManager manager) {
		return upgradeTracker.isUpgraded() || manager.isRegistered();
	}
	
	public static boolean isUpgraded(final Context context) {
		OneTimeUpgradeTracker upgradeTracker = OneTimeUpgradeTracker.getSingleton(context);
		boolean bUpgraded = upgradeTracker.isUpgraded();
		
		if (bUpgraded && !_bInAppChecked) {
			_bInAppChecked = true;
			// double-check the in-app upgrade with the server in the background
			Thread threadInstall = new Thread() {
				public void run() {
					try {
						// Waits 20 seconds before any network traffic; an interruption is
						// swallowed and the check still goes ahead.
						Thread.sleep(20000);
					} catch (Exception e) {}
					String v = EncodingUtils.urlEncode(Settings.getVersionNumber(context));
					String c = RecreationManager.getC(context);
					String z = EncodingUtils.urlEncode(RecreationManager.getDeviceInstanceId(context));
					String url = PaypalActivity.REG_KEY_CHECKSUM + "?a=7" + "&t=l&v=" + v + "&c=" + c + "&z=" + z;
					// Uses the registration credentials and a 15000 ms timeout; a null result
					// leaves the upgrade untouched, and only a reply beginning with "Fail" revokes
					// it.
					String results = WebCamUtils.loadWebCamTextManual(url, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 15000);
			        if (results != null) {
			        	if (results.startsWith("Fail")) {
			        		OneTimeUpgradeTracker upgradeTracker = OneTimeUpgradeTracker.getSingleton(context);
			        		// Saving to preferences makes the revocation outlast the process, so
			        		// the tracker part of later isUpgraded calls returns false.
			        		upgradeTracker.setUpgraded(false);
			        		upgradeTracker.saveToPreferences(context);
			        		RecreationManager.setFailedDoubleCheck(true);
			        		String d = "_EncodedJg0BARIcRy09MTA7NDs4VDURDgIQEElQ";
			        		d = EncodingUtils.decodeVar(d);
			        		// c is added to the decoded prefix and the whole string is re-encoded
			        		// into the d parameter.
			        		d += c;
			        		d = EncodingUtils.encodeVar(d);
			        		String incrReport = PaypalActivity.APP_CRACKED_URL + "?i=7&d=" + d + "&z=" + z + "&v=" + v + "(l)";
			        		WebCamUtils.loadWebCamTextManual(incrReport, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 15000);
			        	}
			        }
				}
			};
			threadInstall.setPriority(Thread.MIN_PRIORITY);
			// A daemon thread does not keep the process alive, so a pending check may simply be
			// dropped.
			threadInstall.setDaemon(true);
			threadInstall.start();
		}

		// Registration is consulted only when the tracker says no, so a registered user still
		// counts as upgraded after a revocation.
		if (!bUpgraded) {
			RecreationManager manager = RecreationManager.getSingleton(context);
			bUpgraded = manager.isRegistered();
		}
		return bUpgraded;
	}

	public static Intent createInAppIntent(final Activity activity, final Intent returnIntent, final String strTitle, final String strUrl, final RecreationListener regListener) {
		Intent intent = OneTimeUpgradeActivity.createIntent(activity, CATALOG, R.layout.onetimeupgrade, R.string.inapp_full_upgrade_descr, returnIntent);
		// The callback is set statically, so each call replaces the previous one and captures this
		// call's arguments for the PayPal fallback.
		OneTimeUpgradeActivity.setUpgradeCallback(new OneTimeUpgradeActivity.UpgradeAttemptCallback() {
			@Override
			public void notifyUpgradeNotAvailable(Activity activity) {
				PaypalActivity.startActivity(activity, returnIntent, strTitle, strUrl, regListener);
				activity.finish();
			}
		});
		return intent;
	}

	public static void startUpgradeActivity(final Activity activity, final Intent returnIntent, final String strTitle, final String strUrl, final RecreationListener regListener) {
		// The returned singleton is discarded; only the call's side effects matter here.
		RecreationManager.getSingleton(activity);
		if (RecreationManager.isInstalledFromMarket(activity) || RecreationSettings.ll(activity)) {
			activity.startActivity(createInAppIntent(activity, returnIntent, strTitle, strUrl, regListener));
		} else {
			PaypalActivity.startActivity(activity, returnIntent, strTitle, strUrl, regListener);
		}
	}
}
