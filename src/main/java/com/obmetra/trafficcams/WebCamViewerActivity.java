/*
 * onCreate fills the list from the database, starts BackgroundService and registers _handler with
 * it. Messages sent to _handler run on the main thread: MSG_CAMERAS_CHANGED reloads the list, and
 * MSG_RECALL_GROUP enables that group's cameras, saves it as the last set and reloads. Each
 * database use opens and closes its own WebCamCamerasDb. The help and upgrade menu entries finish
 * this screen and pass on an intent that leads back here.
 */
package com.obmetra.trafficcams;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.trafficcams.background.BackgroundService;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;

/**
 * The app's start: the enabled cameras' names in ordinal order. It starts the web server's
 * service and takes the web server's changes through its Handler.
 */
public class WebCamViewerActivity extends BaseActivity {
	static final int MENU_HELP = 1;
	static final int MENU_ABOUT = 2;
	static final int MENU_UPGRADE = 3;

	ArrayAdapter<String> _cameraNames;

	/**
	 * Bound to the main looper, so the adapter is only touched on the UI thread, whichever thread
	 * sends the message.
	 */
	final Handler _handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CommonHandler.MSG_CAMERAS_CHANGED) {
				loadCameras();
			} else if (msg.what == CommonHandler.MSG_RECALL_GROUP) {
				recallGroup((String)msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView cameras = new ListView(this);
		_cameraNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		cameras.setAdapter(_cameraNames);
		setContentView(cameras);
		loadCameras();

		startService(new Intent(this, BackgroundService.class));
		// The handler is kept in a static of the service, so onDestroy has to clear it or messages
		// would go on reaching a finished activity.
		BackgroundService.setAppActivityHandler(_handler);

		showChangeLogOncePerVersion();
	}

	@Override
	protected void onDestroy() {
		// Clears the handler only if it is still this activity's, so a newer instance that already
		// registered its own handler keeps it.
		if (BackgroundService.getAppActivityHandler() == _handler)
			BackgroundService.setAppActivityHandler(null);
		super.onDestroy();
	}

	/**
	 * Empties the adapter and refills it with the enabled cameras' names in ordinal order. The
	 * finally closes the database even when the query throws.
	 */
	void loadCameras() {
		WebCamCamerasDb db = new WebCamCamerasDb(this);
		db.open();
		try {
			_cameraNames.clear();
			for (CameraRow row : db.fetchAllRows(true)) {
				_cameraNames.add(row.name);
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Order matters: the group's enabled flags are written first, then the last set name is saved,
	 * then the list reloads so it shows the newly enabled cameras.
	 */
	void recallGroup(String groupName) {
		WebCamCamerasDb db = new WebCamCamerasDb(this);
		db.open();
		try {
			WebCamCamerasDbUtils.loadSelectionName(db, groupName);
		} finally {
			db.close();
		}
		SharedPreferences sp = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(sp);
		settings.setLastSetName(groupName);
		settings.saveToSharedPreferences(sp);
		loadCameras();
	}

	/**
	 * The seen version is saved before the dialog is shown, so an activity that is created again
	 * does not show the dialog a second time.
	 */
	void showChangeLogOncePerVersion() {
		SharedPreferences sp = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(sp);
		String version = Settings.getVersionNumber(this);
		// On a first run the last-seen value is null, which never equals version, so the dialog is
		// shown.
		if (version.equals(settings.getLastChangeLogSeen()))
			return;
		settings.setLastChangeLogSeen(version);
		settings.saveToSharedPreferences(sp);
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.change_log_title) + " (v" + version + ")")
			.setMessage(R.string.change_log)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about);
		menu.add(Menu.NONE, MENU_UPGRADE, Menu.NONE, R.string.menu_upgrade);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Help and upgrade get this intent so they can return here, and this activity finishes;
		// About leaves this activity running.
		Intent returnIntent = new Intent(this, WebCamViewerActivity.class);
		switch (item.getItemId()) {
		case MENU_HELP:
			WebCamHelpActivity.showHelpContent(this, returnIntent);
			finish();
			return true;
		case MENU_ABOUT:
			WebActivity.showAboutActivity(this);
			return true;
		case MENU_UPGRADE:
			UpgradeUtils.startUpgradeActivity(this, returnIntent, getString(R.string.inapp_upgrade_title), getString(R.string.paypal_upgrade_url), null);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
