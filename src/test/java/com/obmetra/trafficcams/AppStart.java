/*
 * Starts the app headless under Robolectric. It builds the viewer and then the background service
 * that the viewer asked for, and prints the title, any change-log dialog and the web server port.
 * It then idles the main looper in a loop and prints the camera list each time it changes. Output
 * stops when the process is ended or when app.seconds runs out.
 */
package com.obmetra.trafficcams;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.obmetra.trafficcams.background.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * README's start command, not a test: runs the app's start under Robolectric, prints what the
 * screen shows and keeps the web server answering until it is ended, or for -Dapp.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void run() throws Exception {
		ActivityController<WebCamViewerActivity> viewer = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		WebCamViewerActivity activity = viewer.get();
		// the host's part: create the service that the app started
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		// Robolectric records a started service but does not create it, so the test builds it from
		// the recorded intent and runs only onCreate.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, started).create();

		System.out.println("== " + activity.getTitle());
		AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
		if (changeLog != null && changeLog.isShowing())
			System.out.println("[dialog] " + shadowOf(changeLog).getTitle() + ": " + shadowOf(changeLog).getMessage());
		// Reads the port from the same "SharedPrefs" file that the app's Settings are built from.
		System.out.println("web server on port " + Settings.createFromSharedPreferences(activity.getSharedPreferences("SharedPrefs", 0)).getWebServerPort());

		// The default is divided by 2000 so that, after the multiplication by 1000, adding the
		// current time cannot overflow. With -Dapp.seconds=30, end is now + 30000 ms.
		long end = System.currentTimeMillis() + Long.getLong("app.seconds", Long.MAX_VALUE / 2000) * 1000;
		String shown = null;
		while (System.currentTimeMillis() < end) {
			// Runs tasks posted to the main thread, which would otherwise wait while this loop
			// sleeps, so list updates reach the adapter.
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder cameras = new StringBuilder("cameras:");
			for (int i = 0; i < activity._cameraNames.getCount(); i++)
				cameras.append("\n  ").append(activity._cameraNames.getItem(i));
			// Prints only when the list text differs from the last one printed, so a steady list
			// is not repeated every 200 ms.
			if (!cameras.toString().equals(shown)) {
				shown = cameras.toString();
				System.out.println(shown);
			}
			Thread.sleep(200);
		}
		// Reached once app.seconds has elapsed; the service is destroyed before the viewer.
		service.destroy();
		viewer.destroy();
	}
}
