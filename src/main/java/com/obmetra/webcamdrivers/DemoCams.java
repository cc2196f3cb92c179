package com.obmetra.webcamdrivers;

import android.content.Context;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

public class DemoCams {
	/**
	 * A camera needs a name and a type, and a url when bRequireUrl is set.
	 */
	public static boolean isValidCameraRow(Context context, CameraRow row, boolean bRequireUrl) {
		return !StringUtils.isEmpty(row.name) && !StringUtils.isEmpty(row.type) && (!bRequireUrl || !StringUtils.isEmpty(row.url));
	}

	public static void deleteInvalidCameras(Context context, WebCamCamerasDb db, boolean bRequireUrl) {
		for (CameraRow row : db.fetchAllRows(false)) {
			if (!isValidCameraRow(context, row, bRequireUrl))
				db.deleteRow(row._id);
		}
	}
}
