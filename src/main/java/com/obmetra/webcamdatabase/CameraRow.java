package com.obmetra.webcamdatabase;

import com.obmetra.common.StringUtils;

import java.util.Map;

/**
 * One camera of the cameras table. enabled is "true" or "false"; setNames holds each group name
 * followed by ", ".
 */
public class CameraRow {
	public long _id;
	public String name;
	public String type;
	public String url;
	public String username;
	public String password;
	public String camInstance;
	public String enabled;
	public int ordinal;
	public String setNames;

	/**
	 * A row from parameters named as the columns; enabled defaults to "true".
	 */
	public static CameraRow createFromIpcamSchemeParams(Map<String, String> parms) {
		CameraRow row = new CameraRow();
		row.name = parms.get("name");
		row.type = parms.get("type");
		row.url = parms.get("url");
		row.username = parms.get("username");
		row.password = parms.get("password");
		row.camInstance = parms.get("camInstance");
		row.enabled = StringUtils.toString(parms.get("enabled"), "true");
		row.setNames = parms.get("setNames");
		return row;
	}

	/**
	 * Copies all but the _id and the ordinal.
	 */
	public void copyFromAnotherRow(CameraRow row) {
		name = row.name;
		type = row.type;
		url = row.url;
		username = row.username;
		password = row.password;
		camInstance = row.camInstance;
		enabled = row.enabled;
		setNames = row.setNames;
	}
}
