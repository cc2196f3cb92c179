package com.obmetra.recreation;

import android.content.Context;

public class RecreationSettings {
	static final String KEY_LL = "ll";

	/**
	 * The store diagnostics setting: the in-app store is offered whatever the installer, and help
	 * shows the installer and the device instance id.
	 */
	public static boolean ll(Context context) {
		return context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getBoolean(KEY_LL, false);
	}
}
