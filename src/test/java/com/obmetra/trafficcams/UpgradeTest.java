/*
 * Robolectric tests of the one-time upgrade flow. They cover the in-app billing screen opened with
 * the intent that UpgradeUtils builds, its PayPal fallback when billing cannot start, and the
 * acknowledging and restoring of an owned purchase. They also cover the routing that picks PayPal
 * or the billing screen, and isUpgraded. Before a screen opens, TestStore sets the billing setup
 * result and the owned purchases, and AppTestBase clears them and the upgrade tracker before each
 * test. Every started activity, from the caller or the screen, is read back from the application's
 * queue.
 */
package com.obmetra.trafficcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.recreation.PaypalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpgradeTest extends AppTestBase {
	static final String TITLE = "Upgrade";
	static final String URL = "http://localhost/paypal";

	Activity caller() {
		// A plain Activity as caller shows that the intent needs nothing from the viewer.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	Intent returnIntent() {
		// The distinct action lets filterEquals tell this intent apart from any other intent that
		// targets the viewer.
		return new Intent(context, WebCamViewerActivity.class).setAction("back.to.viewer");
	}

	/** Opens the upgrade screen as the app does: the intent from createInAppIntent, started by an activity. */
	OneTimeUpgradeActivity openUpgradeScreen(Intent returnIntent) {
		Intent intent = UpgradeUtils.createInAppIntent(caller(), returnIntent, TITLE, URL, null);
		OneTimeUpgradeActivity a = Robolectric.buildActivity(OneTimeUpgradeActivity.class, intent).setup().get();
		// Runs work posted to the main thread during setup, so the log and lists are filled before
		// the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	String log(Activity a) {
		return ((TextView) a.findViewById(R.id.log)).getText().toString();
	}

	Intent nextStarted() {
		// The application's queue collects starts from every activity, so one reader serves the
		// caller, the screen and PayPal.
		return shadowOf((Application) context).getNextStartedActivity();
	}

	@Test
	public void upgradeScreenOffersTheUpgradeAndTheUserCancels() {
		Intent back = returnIntent();
		OneTimeUpgradeActivity a = openUpgradeScreen(back);

		Spinner choices = (Spinner) a.findViewById(R.id.item_choices);
		assertEquals(context.getString(R.string.inapp_full_upgrade_name), choices.getSelectedItem());
		assertEquals(context.getString(R.string.inapp_full_upgrade_descr), ((TextView) a.findViewById(R.id.top_description)).getText().toString());
		// Setup succeeded and the store held nothing, so the screen logs both and leaves buying
		// enabled.
		assertTrue(log(a).contains("started system"));
		assertTrue(log(a).contains("no past purchases found"));
		View buy = a.findViewById(R.id.buy_button);
		assertTrue(buy.isEnabled());

		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With the store as reset, the purchase ends cancelled, and neither isUpgraded nor the
		// INAPP_BILLING flag changes.
		assertTrue(log(a).contains("user cancelled"));
		assertFalse(UpgradeUtils.isUpgraded(context));
		assertFalse(context.getSharedPreferences("INAPP_BILLING", Context.MODE_PRIVATE).getBoolean("app_upgraded", false));

		// back leaves for the return intent, which says the registration did not change
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent started = nextStarted();
		assertTrue(back.filterEquals(started));
		// The default passed is true, so this passes only if the extra is present and false.
		assertFalse(started.getBooleanExtra(OneTimeUpgradeActivity.RESULT_KEY_REG_CHANGED, true));
		assertTrue(a.isFinishing());
	}

	@Test
	public void unavailableStoreOffersPaypalWhichShowsThePage() {
		TestStore.makeUnavailable();
		Intent back = returnIntent();
		OneTimeUpgradeActivity a = openUpgradeScreen(back);

		// With setup answering BILLING_UNAVAILABLE, the screen logs the failure, shows the
		// not-supported dialog and reveals the alternate button.
		assertTrue(log(a).contains("failed to start system"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle().toString());
		assertEquals(context.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage().toString());
		View alternate = a.findViewById(R.id.alternate_button);
		assertEquals(View.VISIBLE, alternate.getVisibility());

		alternate.performClick();
		Intent paypal = nextStarted();
		assertEquals(PaypalActivity.class.getName(), paypal.getComponent().getClassName());
		assertEquals(TITLE, paypal.getStringExtra(WebActivity.EXTRA_KEY_TITLE));
		assertEquals(URL, paypal.getStringExtra(WebActivity.EXTRA_KEY_URL));
		// The alternate button hands its title and URL to PayPal and finishes the billing screen.
		assertTrue(a.isFinishing());

		// the PayPal screen shows the page, and back leaves for the return intent
		PaypalActivity p = Robolectric.buildActivity(PaypalActivity.class, paypal).setup().get();
		assertEquals(URL, shadowOf((WebView) p.findViewById(R.id.help_content)).getLastLoadedUrl());
		assertEquals(TITLE, p.getTitle().toString());
		assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// PayPal received no return intent extra of its own, yet back still starts the one given
		// to the upgrade screen.
		assertTrue(back.filterEquals(nextStarted()));
		assertTrue(p.isFinishing());
	}

	@Test
	public void unacknowledgedOwnedPurchaseIsAcknowledgedAndRestored() throws Exception {
		Purchase owned = TestStore.giveOwnedPurchase(UPGRADE_SKU, false);
		OneTimeUpgradeActivity a = openUpgradeScreen(null);
		ListView ownedList = (ListView) a.findViewById(R.id.owned_items);
		// Polls up to 50 times at 50 ms, about 2.5 s, idling the main looper each round; the sleep
		// gives work on other threads time to post its result.
		for (int i = 0; i < 50 && ownedList.getAdapter().getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// Restoring acknowledged the purchase in place and set the stored upgrade flag.
		assertTrue(owned.isAcknowledged());
		assertTrue(context.getSharedPreferences("INAPP_BILLING", Context.MODE_PRIVATE).getBoolean("app_upgraded", false));
		assertEquals(1, ownedList.getAdapter().getCount());
		assertEquals(context.getString(R.string.inapp_full_upgrade_name), ownedList.getAdapter().getItem(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.inapp_already_upgraded), shadowOf(dialog).getMessage().toString());
		// Once upgraded, the screen disables buying and says the app is already upgraded.
		assertFalse(a.findViewById(R.id.buy_button).isEnabled());
		assertTrue(log(a).contains("restored past purchases"));
	}

	@Test
	public void startUpgradeRoutesByInstallerAndStoreDiagnostics() {
		Activity from = caller();
		// No installer and no "ll" preference route the upgrade to PayPal with the title and URL.
		UpgradeUtils.startUpgradeActivity(from, null, TITLE, URL, null);
		Intent started = nextStarted();
		assertEquals(PaypalActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(TITLE, started.getStringExtra(WebActivity.EXTRA_KEY_TITLE));
		assertEquals(URL, started.getStringExtra(WebActivity.EXTRA_KEY_URL));

		// The "ll" preference alone routes to the billing screen, even without Google Play as
		// installer.
		prefs().edit().putBoolean("ll", true).commit();
		UpgradeUtils.startUpgradeActivity(from, null, TITLE, URL, null);
		assertEquals(OneTimeUpgradeActivity.class.getName(), nextStarted().getComponent().getClassName());

		prefs().edit().putBoolean("ll", false).commit();
		// The flag is cleared again, so only the Google Play installer decides this last route.
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
		UpgradeUtils.startUpgradeActivity(from, null, TITLE, URL, null);
		assertEquals(OneTimeUpgradeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void isUpgradedOnlyOnceThePaidPurchaseIsRestored() {
		assertFalse(UpgradeUtils.isUpgraded(context));
		upgradeThroughStore();
		// isUpgraded turns true only after the billing screen restored the owned purchase.
		assertTrue(UpgradeUtils.isUpgraded(context));
	}
}
