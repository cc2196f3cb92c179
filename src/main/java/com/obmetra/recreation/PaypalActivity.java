package com.obmetra.recreation;

import android.app.Activity;
import android.content.Intent;

import com.obmetra.trafficcams.WebActivity;

/**
 * Shows the given PayPal page in the web screen. The PayPal page is a billing service that is not
 * rebuilt here, and no registration server runs at the addresses below, on this machine.
 */
public class PaypalActivity extends WebActivity {
	public static final String REG_KEY_CHECKSUM = "http://localhost/reg/checksum";
	public static final String APP_CRACKED_URL = "http://localhost/reg/report";

	static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";

	public static void startActivity(Activity activity, Intent returnIntent, String strTitle, String strUrl, RecreationListener regListener) {
		Intent intent = new Intent(activity, PaypalActivity.class);
		intent.putExtra(EXTRA_KEY_TITLE, strTitle);
		intent.putExtra(EXTRA_KEY_URL, strUrl);
		intent.putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
		activity.startActivity(intent);
	}

	@Override
	protected boolean doBack() {
		Intent returnIntent = getIntent().getParcelableExtra(EXTRA_KEY_RETURN_INTENT);
		if (returnIntent != null)
			startActivity(returnIntent);
		finish();
		return true;
	}
}
