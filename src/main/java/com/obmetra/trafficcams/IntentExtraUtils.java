package com.obmetra.trafficcams;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects to the next activity as they are, without parcelling them.
 */
public class IntentExtraUtils {
	static final IntentExtraUtils g_singleton = new IntentExtraUtils();

	final Map<String, Object> _extras = new HashMap<String, Object>();

	public static IntentExtraUtils getSingleton() {
		return g_singleton;
	}

	public synchronized void putExtra(String key, Object value) {
		_extras.put(key, value);
	}

	public synchronized Object getExtra(String key) {
		return _extras.get(key);
	}
}
