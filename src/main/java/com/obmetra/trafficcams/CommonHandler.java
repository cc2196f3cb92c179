package com.obmetra.trafficcams;

import android.os.Handler;

/**
 * The messages that the app activity's Handler takes from the background.
 */
public class CommonHandler {
	public static final int MSG_CAMERAS_CHANGED = 1;
	public static final int MSG_RECALL_GROUP = 2;

	public static class CommonHandlerUtils {
		public static void sendCamerasChanged(Handler handler) {
			handler.sendEmptyMessage(MSG_CAMERAS_CHANGED);
		}

		public static void sendRecallGroup(Handler handler, String groupName) {
			handler.sendMessage(handler.obtainMessage(MSG_RECALL_GROUP, groupName));
		}
	}
}
