package com.obmetra.trafficcams.background;

import android.content.Context;

/**
 * The background recorder's state. Recording needs the camera drivers, which are not part of this
 * build, so nothing in this program starts it.
 */
public class BackgroundRecord {
	static final BackgroundRecord g_singleton = new BackgroundRecord();

	boolean _bRunning;

	public static BackgroundRecord getSingleton() {
		return g_singleton;
	}

	public synchronized boolean isRunning() {
		return _bRunning;
	}

	public synchronized void startRecordMode(Context context, boolean bUserStarted) {
		_bRunning = true;
	}

	public synchronized void stopRecordMode() {
		_bRunning = false;
	}
}
