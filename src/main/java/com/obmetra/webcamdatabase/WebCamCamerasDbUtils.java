package com.obmetra.webcamdatabase;

import android.util.Xml;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebCamCamerasDbUtils {
	static final String SET_NAME_SEPARATOR = ", ";

	static List<String> splitSetNames(String setNames) {
		List<String> names = new ArrayList<String>();
		if (setNames != null) {
			for (String name : setNames.split(SET_NAME_SEPARATOR)) {
				if (name.length() > 0)
					names.add(name);
			}
		}
		return names;
	}

	/**
	 * The distinct group names, in the order of the cameras' ordinals.
	 */
	public static List<String> getSelectionNames(WebCamCamerasDb db) {
		List<String> names = new ArrayList<String>();
		for (CameraRow row : db.fetchAllRows(false)) {
			for (String name : splitSetNames(row.setNames)) {
				if (!names.contains(name))
					names.add(name);
			}
		}
		return names;
	}

	/**
	 * Enables exactly the cameras of the group.
	 */
	public static void loadSelectionName(WebCamCamerasDb db, String groupName) {
		for (CameraRow row : db.fetchAllRows(false)) {
			row.enabled = Boolean.toString(splitSetNames(row.setNames).contains(groupName));
			db.updateRow(row);
		}
	}

	public static int getTotalCameraCount(WebCamCamerasDb db) {
		return db.fetchAllRows(false).size();
	}

	/**
	 * Imports up to iMaxCameras cameras of {@code <cameras><camera name=".." type=".." url=".." .../></cameras>},
	 * whose attributes are named as the columns. A camera whose name is taken replaces that row when
	 * overwrite is set and is skipped otherwise; one with no name is skipped. Each imported row is
	 * added to importedRows when that is given. Returns the number of cameras imported.
	 */
	public static int importXml(WebCamCamerasDb db, int iMaxCameras, Ptr<Boolean> overwrite, InputStream is, List<CameraRow> importedRows) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		int nImported = 0;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && nImported < iMaxCameras; event = parser.next()) {
			if (event != XmlPullParser.START_TAG || !"camera".equals(parser.getName()))
				continue;
			Map<String, String> attributes = new HashMap<String, String>();
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			CameraRow row = CameraRow.createFromIpcamSchemeParams(attributes);
			if (StringUtils.isEmpty(row.name))
				continue;
			CameraRow existingRow = db.fetchRowByCameraName(row.name);
			if (existingRow == null) {
				row.ordinal = db.getMaxOrdinal() + 1;
				db.createRow(row);
			} else if (Boolean.TRUE.equals(overwrite.value)) {
				existingRow.copyFromAnotherRow(row);
				db.updateRow(existingRow);
				row = existingRow;
			} else {
				continue;
			}
			nImported++;
			if (importedRows != null)
				importedRows.add(row);
		}
		return nImported;
	}
}
