/*
 * Robolectric tests of the app's screens. They cover the viewer's camera list and its handler
 * registration with the background service, and the change log shown once per version. They also
 * cover the menu routes to upgrade, about and help; the web screen's login, link and certificate
 * handling; and the help page's install notice, email and back behaviour. Each test builds the
 * next activity from the intent that the previous screen left in Robolectric's started queue, so a
 * wrong route fails at the class check in open. The installer package set through the package
 * manager decides both the upgrade route and the help notice.
 */
package com.obmetra.trafficcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.recreation.PaypalActivity;
import com.obmetra.trafficcams.background.BackgroundService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {
	/**
	 * Each call builds a fresh viewer through setup, which also shows the change log if its
	 * version has not been seen; earlier viewers stay alive unless destroyed.
	 */
	WebCamViewerActivity startViewer() {
		return Robolectric.buildActivity(WebCamViewerActivity.class).setup().get();
	}

	/** Picks a menu item of a started viewer and returns the activity it started. */
	Intent pickMenu(WebCamViewerActivity viewer, int id) {
		// clickMenuItem goes through the activity's menu handler. The started intent is then taken
		// from the application's queue, which consumes it and gives null when nothing was started.
		shadowOf(viewer).clickMenuItem(id);
		return shadowOf(viewer.getApplication()).getNextStartedActivity();
	}

	<T extends Activity> T open(Class<T> type, Intent started) {
		// Checks the target class first, so a route to the wrong screen fails here with both class
		// names shown.
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	String lastChangeLogSeen() {
		// The viewer stores the version whose change log it showed under this key; the tests
		// expect "1.0" after a start and "override" after the help screen's change-log button.
		return prefs().getString(Settings.KEY_LAST_CHANGE_LOG_SEEN, null);
	}

	String helpText(Activity help) {
		return ((TextView)help.findViewById(R.id.help_content)).getText().toString();
	}

	String rawHelp() throws Exception {
		// The relative path is resolved against the working directory, which must be the module
		// folder for this file to be found.
		return new String(Files.readAllBytes(Paths.get("src/main/res/raw/main_help.txt")), "UTF-8");
	}

	String notice(String installer) {
		// The notice fills the installer name into the string resource and is followed by a blank
		// line before the raw help text.
		return context.getString(R.string.app_help_3rd_party_intalled, installer) + "\n\n";
	}

	void setInstaller(String installer) {
		// Robolectric's package manager lets the test choose the installing store that the app
		// reads.
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), installer);
	}

	WebActivity showUrl(boolean ignoreSsl) {
		WebCamViewerActivity viewer = startViewer();
		// ignoreSsl is passed through to the started WebActivity's intent; the certificate test
		// reads its effect from the client.
		WebActivity.showUrlActivity(viewer, "Cam", "http://example.org/cam", "user", "pass", ignoreSsl);
		return open(WebActivity.class, shadowOf(viewer).getNextStartedActivity());
	}

	WebViewClient client(Activity web) {
		// The web screens reuse the help_content id for their WebView, so one lookup serves both
		// WebActivity and PaypalActivity.
		return shadowOf((WebView)web.findViewById(R.id.help_content)).getWebViewClient();
	}

	@Test
	public void viewerShowsEnabledCamerasInOrderAndRunsService() {
		// Inserted out of ordinal order and with a disabled row, so the list proves both sorting
		// by ordinal and filtering out disabled cameras.
		seed("Second", 2, true, null);
		seed("Hidden", 0, false, null);
		seed("First", 1, true, null);
		ActivityController<WebCamViewerActivity> first = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		WebCamViewerActivity viewer = first.get();

		assertEquals(2, viewer._cameraNames.getCount());
		assertEquals("First", viewer._cameraNames.getItem(0));
		assertEquals("Second", viewer._cameraNames.getItem(1));
		Intent service = shadowOf(viewer).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
		// The viewer registers its own Handler with the service, which is how other code reaches
		// the screen.
		assertSame(viewer._handler, BackgroundService.getAppActivityHandler());

		// a later viewer keeps its Handler when an earlier one is destroyed
		ActivityController<WebCamViewerActivity> second = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		first.destroy();
		assertSame(second.get()._handler, BackgroundService.getAppActivityHandler());
		second.destroy();
		// Only destroying the viewer whose Handler is registered clears the registration.
		assertNull(BackgroundService.getAppActivityHandler());
	}

	@Test
	public void viewerShowsChangeLogOncePerVersion() {
		startViewer();
		AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(changeLog.isShowing());
		// The title carries the version name, which is "1.0" in this build.
		assertEquals("Change log (v1.0)", shadowOf(changeLog).getTitle().toString());
		assertEquals(context.getString(R.string.change_log), shadowOf(changeLog).getMessage().toString());
		assertEquals("1.0", lastChangeLogSeen());

		startViewer();
		// The stored version now matches, so the second viewer shows no new dialog and the latest
		// one is still the first.
		assertSame(changeLog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void upgradeOffersPaypalUnlessInstalledByGooglePlay() {
		WebCamViewerActivity viewer = startViewer();
		// With no installer set, the upgrade menu finishes the viewer and sends the PayPal page's
		// title and URL.
		Intent started = pickMenu(viewer, WebCamViewerActivity.MENU_UPGRADE);
		assertTrue(viewer.isFinishing());
		assertEquals(context.getString(R.string.inapp_upgrade_title), started.getStringExtra(WebActivity.EXTRA_KEY_TITLE));
		assertEquals(context.getString(R.string.paypal_upgrade_url), started.getStringExtra(WebActivity.EXTRA_KEY_URL));
		// the PayPal page, once paid, closes on its thank-you page
		PaypalActivity paypal = open(PaypalActivity.class, started);
		// The extra's URL string resolves to this page, which the PayPal screen loads into its
		// WebView.
		assertEquals("http://localhost/paypal_upgrade.html", shadowOf((WebView)paypal.findViewById(R.id.help_content)).getLastLoadedUrl());
		// The view argument is null because the client only looks at the URL to detect the
		// thank-you page.
		client(paypal).onPageFinished(null, "http://localhost/paypal_thankyou.html");
		assertTrue(paypal.isFinishing());

		// Installed by Google Play, the same menu item opens the in-app billing screen instead.
		setInstaller("com.android.vending");
		started = pickMenu(startViewer(), WebCamViewerActivity.MENU_UPGRADE);
		assertEquals(OneTimeUpgradeActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheHelpPageWithVersion() {
		WebActivity about = open(WebActivity.class, pickMenu(startViewer(), WebCamViewerActivity.MENU_ABOUT));
		// The about screen's title joins the app name and the version.
		assertEquals("Traffic Cams (v1.0)", about.getTitle().toString());
		assertEquals("file:///android_asset/main_help.html", shadowOf((WebView)about.findViewById(R.id.help_content)).getLastLoadedUrl());
	}

	@Test
	public void webActivityShowsUrlWithLoginAndHandlesLinks() {
		WebActivity web = showUrl(false);
		WebView webView = (WebView)web.findViewById(R.id.help_content);
		assertEquals("Cam", web.getTitle().toString());
		assertEquals("http://example.org/cam", shadowOf(webView).getLastLoadedUrl());
		// A loading dialog is shown while the first page loads and is hidden by onPageFinished.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());

		WebViewClient client = client(web);
		// An anonymous class cannot assign locals, so the array holds the user name, password and
		// a cancel mark.
		final String[] login = new String[3];
		HttpAuthHandler auth = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				login[0] = username;
				login[1] = password;
			}

			@Override
			public void cancel() {
				login[2] = "cancelled";
			}
		};
		// The host matches the shown URL's host, so the stored login is handed to proceed.
		client.onReceivedHttpAuthRequest(webView, auth, "example.org", "cams");
		assertEquals("user", login[0]);
		assertEquals("pass", login[1]);
		// a host that the page links or redirects to gets no login
		login[0] = null;
		client.onReceivedHttpAuthRequest(webView, auth, "other.example", "cams");
		assertNull(login[0]);
		assertEquals("cancelled", login[2]);

		// Finishing the page hides the loading dialog without closing the screen.
		client.onPageFinished(webView, "http://example.org/cam");
		assertFalse(loading.isShowing());
		assertFalse(web.isFinishing());

		assertTrue(client.shouldOverrideUrlLoading(webView, "link://example.org/x"));
		Intent view = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/x", view.getDataString());
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.org/page"));
		assertFalse(web.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.org/close"));
		assertTrue(web.isFinishing());
	}

	@Test
	public void webActivityIgnoresCertificateErrorsOnlyWhenAskedTo() {
		SslErrorHandler handler = new SslErrorHandler();
		// With ignoreSsl, an untrusted certificate is accepted silently, with no toast.
		client(showUrl(true)).onReceivedSslError(null, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate)null));
		assertTrue(shadowOf(handler).wasProceedCalled());
		assertNull(ShadowToast.getLatestToast());

		handler = new SslErrorHandler();
		// An invalid certificate is refused even with ignoreSsl, so only the untrusted case is
		// waived.
		client(showUrl(true)).onReceivedSslError(null, handler, new SslError(SslError.SSL_INVALID, (SslCertificate)null));
		assertTrue(shadowOf(handler).wasCancelCalled());
		assertFalse(shadowOf(handler).wasProceedCalled());

		handler = new SslErrorHandler();
		// Without ignoreSsl, the same error is refused and a toast explains the certificate
		// problem.
		client(showUrl(false)).onReceivedSslError(null, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate)null));
		assertTrue(shadowOf(handler).wasCancelCalled());
		assertFalse(shadowOf(handler).wasProceedCalled());
		assertEquals(context.getString(R.string.app_help_ssl_cert_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsInstallNoticeAndEmailsItAndReturns() throws Exception {
		WebCamViewerActivity viewer = startViewer();
		WebCamHelpActivity help = open(WebCamHelpActivity.class, pickMenu(viewer, WebCamViewerActivity.MENU_HELP));
		// Opening help from the menu finishes the viewer, so help's back button must start the
		// viewer again.
		assertTrue(viewer.isFinishing());
		assertEquals("Help (v1.0)", ((TextView)help.findViewById(R.id.activityTitle)).getText().toString());
		// No installer is set here, so the notice uses the generic "***3rd*** party" name.
		String expected = notice("***3rd*** party") + rawHelp();
		assertEquals(expected, helpText(help));

		help.findViewById(R.id.btnEmailResources).performClick();
		Intent email = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/plain", email.getType());
		// The email carries exactly the shown text, notice included, as plain text.
		assertEquals(expected, email.getStringExtra(Intent.EXTRA_TEXT));

		help.findViewById(R.id.back).performClick();
		// The back button starts the return intent, which targets the viewer, and finishes help.
		assertEquals(WebCamViewerActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());
	}

	@Test
	public void helpNoticeNamesTheInstallingStore() throws Exception {
		// An Amazon install names "Amazon" in the notice.
		setInstaller("com.amazon.venezia");
		assertEquals(notice("Amazon") + rawHelp(), helpText(open(WebCamHelpActivity.class, pickMenu(startViewer(), WebCamViewerActivity.MENU_HELP))));

		setInstaller("com.android.vending");
		// A Google Play install gets the help text with no notice at all.
		assertEquals(rawHelp(), helpText(open(WebCamHelpActivity.class, pickMenu(startViewer(), WebCamViewerActivity.MENU_HELP))));
	}

	@Test
	public void helpChangeLogButtonShowsTheChangeLogAgain() {
		WebCamViewerActivity viewer = startViewer();
		AlertDialog firstLog = ShadowAlertDialog.getLatestAlertDialog();
		WebCamHelpActivity help = open(WebCamHelpActivity.class, pickMenu(viewer, WebCamViewerActivity.MENU_HELP));

		help.findViewById(R.id.btnChangeLog).performClick();
		// The button stores "override", which never matches a version, so the next viewer shows
		// the change log again.
		assertEquals("override", lastChangeLogSeen());
		assertTrue(help.isFinishing());
		open(WebCamViewerActivity.class, shadowOf(help).getNextStartedActivity());
		AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog object, and the key is reset to "1.0", show that the log really ran again.
		assertNotSame(firstLog, changeLog);
		assertTrue(changeLog.isShowing());
		assertEquals("1.0", lastChangeLogSeen());
	}

	@Test
	public void helpBackKeyReturnsWhenThereIsAReturnIntent() {
		WebCamHelpActivity help = open(WebCamHelpActivity.class, pickMenu(startViewer(), WebCamViewerActivity.MENU_HELP));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// onKeyDown returns true because the back key was handled by starting the return intent.
		assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(WebCamViewerActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());

		// without one, the back key is left to the system and the help stays open
		WebCamViewerActivity viewer = startViewer();
		// A null return intent leaves help with nothing to start on back.
		WebCamHelpActivity.showHelpContent(viewer, null);
		help = open(WebCamHelpActivity.class, shadowOf(viewer).getNextStartedActivity());
		help.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Nothing was started and the screen stays open, so the key was left to the system.
		assertNull(shadowOf(help).getNextStartedActivity());
		assertFalse(help.isFinishing());
	}
}
