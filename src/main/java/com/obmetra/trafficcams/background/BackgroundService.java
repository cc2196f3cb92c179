package com.obmetra.trafficcams.background;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.obmetra.trafficcams.webserver.IpCamWebServerSingleton;

import java.io.IOException;

/**
 * Runs the web server while it lives, and tells the app activity's Handler, while one is set,
 * of the web server's changes.
 */
public class BackgroundService extends Service {
	static final String TAG = BackgroundService.class.getSimpleName();

	static volatile Handler g_appActivityHandler;

	public static Handler getAppActivityHandler() {
		return g_appActivityHandler;
	}

	public static void setAppActivityHandler(Handler handler) {
		g_appActivityHandler = handler;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			IpCamWebServerSingleton.start(this);
		} catch (IOException e) {
			Log.e(TAG, "web server failed to start", e);
		}
	}

	@Override
	public void onDestroy() {
		IpCamWebServerSingleton.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
