package com.obmetra.WebCamViewerCommon;

import android.app.Activity;
import android.view.KeyEvent;

public class BaseActivity extends Activity {
	/**
	 * Called for the back key; returns true when it handled it.
	 */
	protected boolean doBack() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && doBack())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	public void dismissDialogNoException(int id) {
		try {
			dismissDialog(id);
		} catch (Exception e) {
			// the dialog was not shown
		}
	}
}
