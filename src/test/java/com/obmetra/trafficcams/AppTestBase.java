package com.obmetra.trafficcams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.TestStore;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.TrackerReset;
import com.obmetra.trafficcams.background.BackgroundRecord;
import com.obmetra.trafficcams.background.BackgroundService;
import com.obmetra.trafficcams.webserver.IpCamWebServerSingleton;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Clears the app's static state, which outlives a Robolectric test, before and after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The catalog's product, as UpgradeUtils names it. */
	protected static final String UPGRADE_SKU = "_EncodedARsZGCwFFwkHFRcVOF5FREI=";

	protected Context context;

	@Before
	public void resetStaticState() {
		context = RuntimeEnvironment.getApplication();
		TestStore.reset();
		TrackerReset.reset();
		UpgradeUtils._bInAppChecked = false;
		BackgroundService.setAppActivityHandler(null);
		BackgroundRecord.getSingleton().stopRecordMode();
	}

	@After
	public void stopWebServer() {
		IpCamWebServerSingleton.stop();
		BackgroundService.setAppActivityHandler(null);
	}

	protected SharedPreferences prefs() {
		return context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
	}

	/** Upgrades the app as a user who bought it before: the store holds the purchase, and the upgrade screen restores it. */
	protected void upgradeThroughStore() {
		TestStore.giveOwnedPurchase(UPGRADE_SKU, true);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = UpgradeUtils.createInAppIntent(caller, null, "Upgrade", "http://localhost/paypal", null);
		Robolectric.buildActivity(OneTimeUpgradeActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a camera to the app's table; returns its _id. */
	long seed(String name, int ordinal, boolean enabled, String setNames) {
		CameraRow row = new CameraRow();
		row.name = name;
		row.type = "MJPEG";
		row.url = "http://cam/" + name;
		row.username = "user";
		row.camInstance = "2";
		row.enabled = Boolean.toString(enabled);
		row.ordinal = ordinal;
		row.setNames = setNames;
		WebCamCamerasDb db = new WebCamCamerasDb(context);
		db.open();
		try {
			return db.createRow(row);
		} finally {
			db.close();
		}
	}
}
