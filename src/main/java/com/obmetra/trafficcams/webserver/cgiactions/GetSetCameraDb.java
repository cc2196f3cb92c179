/*
 * Serves the "camera_db" section of the built-in web server's CGI get/set interface by reading and
 * changing the camera database. serve checks the key prefix, refuses everything on non-upgraded
 * installs, and opens one WebCamCamerasDb per request, which it closes in a finally block. A get
 * builds a brace-delimited text reply with unquoted keys, adding each list or camera record only
 * when the caller's USER_TYPE level reaches that section's threshold. A set performs one change
 * (recall group, import XML, add, delete, enable/disable, rename) and replies with a result value.
 * Successful camera edits then go through notifyCamerasChanged, which clears the saved group name
 * and either tells the app activity or restarts background recording.
 */
package com.obmetra.trafficcams.webserver.cgiactions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.trafficcams.CommonHandler;
import com.obmetra.trafficcams.R;
import com.obmetra.trafficcams.Settings;
import com.obmetra.trafficcams.UpgradeUtils;
import com.obmetra.trafficcams.background.BackgroundRecord;
import com.obmetra.trafficcams.background.BackgroundService;
import com.obmetra.trafficcams.webserver.CgiAction;
import com.obmetra.trafficcams.webserver.CgiAuthUtils;
import com.obmetra.trafficcams.webserver.IpCamWebServerSingleton;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.WebCamUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Handler plugged into the CGI dispatcher as a GetSetHandlerStub; every key it answers is
 * KEY_SECTION followed by a dot and a sub-key, and it reports that authentication is required.
 */
public class GetSetCameraDb extends CgiAction.GetSetHandlerStub {
    /**
     * Prefix shared by all keys below; a get with the key "camera_db.*" asks for all three name
     * lists at once.
     */
    public static String KEY_SECTION = "camera_db";
    public static String KEY_RECALL_GROUP = KEY_SECTION + ".recall_group";
    public static String KEY_LIST_GROUPS = KEY_SECTION + ".list_groups";
    public static String KEY_LIST_ENABLED_CAMERAS = KEY_SECTION + ".list_enabled_cameras";
    public static String KEY_LIST_ALL_CAMERAS = KEY_SECTION + ".list_all_cameras";
    public static String KEY_CAMERA_INFO = KEY_SECTION + ".camera_info";
    public static String KEY_IMPORT_CAMERA_XML = KEY_SECTION + ".import_camera_xml";
    public static String KEY_ADD_CAMERA = KEY_SECTION + ".add_camera";
    public static String KEY_DELETE_CAMERA = KEY_SECTION + ".delete_camera";
    public static String KEY_ENABLE_DISABLE_CAMERA = KEY_SECTION + ".enable_disable_camera";
    public static String KEY_RENAME_CAMERA = KEY_SECTION + ".rename_camera";

    @Override
    public boolean supports(String key, String action, BaseWebServer.WebRequestInfo info) {
        // The trailing dot keeps out keys that merely share the prefix: "camera_db.add_camera"
        // matches, while "camera_dbx" or a null key returns false.
        return key != null && key.startsWith(KEY_SECTION + ".");
    }

    /**
     * Called after any set that changed the camera table. It rewrites the stored settings first,
     * then picks one of two notification paths depending on whether the app activity is reachable.
     */
    void notifyCamerasChanged(Context ctx) {

        SharedPreferences prefs = ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        Settings settings = Settings.createFromSharedPreferences(prefs);

        // clear the last selected group name
        settings.setLastSetName(null);
        // The cleared group name is saved back to the same "SharedPrefs" file before notifying
        // anyone, so nothing woken up next still reads the old group.
        settings.saveToSharedPreferences(prefs);

        // notify the app activity if possible
        Handler handler = BackgroundService.getAppActivityHandler();
        if (handler != null) {
            CommonHandler.CommonHandlerUtils.sendCamerasChanged(handler);
        } else {
            // Without an activity, only a recorder that is already running is stopped and
            // restarted so it reloads the changed cameras; an idle recorder is left alone.
            BackgroundRecord bgThread = BackgroundRecord.getSingleton();
            if (bgThread.isRunning()) {
                bgThread.stopRecordMode();
                bgThread.startRecordMode(ctx, false);
            }
        }
    }

    @Override
    public NanoHTTPD.Response serve(String key, String action, BaseWebServer.WebRequestInfo info) {
        NanoHTTPD.Response resp = null;

        // Unsupported keys return null so the dispatcher can try other handlers.
        if (!supports(key,action,info)) {
            return resp;
        }

        StringBuilder sb = new StringBuilder();
        // The cast sits outside the try, so a non-USER_TYPE value throws out of serve; a null only
        // fails later, when getLevel is called inside the try, where it is logged.
        CgiAuthUtils.USER_TYPE authLevel = (CgiAuthUtils.USER_TYPE)info.authInfo;

        Context ctx = IpCamWebServerSingleton.getApplicationContext();

        if (!UpgradeUtils.isUpgraded(ctx)) {
            // Non-upgraded installs get only this localized message for every key, before the
            // database is ever opened.
            return new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
        }

        // Only the recall-group branch sets this, and it turns the reply into a 401 with an auth
        // request header.
        boolean authRequired = false;

        // The database is opened per request and always closed in the finally below, even after an
        // exception.
        WebCamCamerasDb db = new WebCamCamerasDb(ctx);

        try {
            db.open();

            if (CgiAction.ACTION_GET.equals(action)) {
                // Every get reply starts with result 1, and each section is prefixed with ",\r\n".
                // With two enabled cameras A and B and key list_enabled_cameras, the reply is {
                // result : 1,\r\ncamera_db.list_enabled_cameras : ["A","B"]\r\n}.
                sb.append("{ result : 1");

                // The wildcard fills the three lists but never camera_info, which needs a camera
                // name in "value".
                boolean allDataRequested = key.equals(KEY_SECTION + ".*");
                // The group list needs ADMIN; a lower level silently drops the section while
                // result stays 1.
                if ((allDataRequested || key.equals(KEY_LIST_GROUPS)) && authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel()) {
                    StringBuilder sb2 = new StringBuilder();

                    List<String> names = WebCamCamerasDbUtils.getSelectionNames(db);
                    for (String name : names) {
                        // Each name is xml-escaped and wrapped in double quotes before being
                        // joined with commas.
                        StringUtils.appendWithSeparator(sb2, ",", "\"" + EncodingUtils.xmlEscape(name,false) + "\"");
                    }

                    sb.append(",\r\n");
                    sb.append(KEY_LIST_GROUPS);
                    sb.append(" : [");
                    sb.append(sb2);
                    sb.append("]");
                }

                // VIEWER level is enough to list the cameras that fetchAllRows(true) returns.
                if ((allDataRequested || key.equals(KEY_LIST_ENABLED_CAMERAS)) && authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
                    StringBuilder sb2 = new StringBuilder();

                    List<CameraRow> rows = db.fetchAllRows(true);
                    for (CameraRow row : rows) {
                        StringUtils.appendWithSeparator(sb2, ",", "\"" + EncodingUtils.xmlEscape(row.name,false) + "\"");
                    }

                    sb.append(",\r\n");
                    sb.append(KEY_LIST_ENABLED_CAMERAS);
                    sb.append(" : [");
                    sb.append(sb2);
                    sb.append("]");
                }

                // The full list from fetchAllRows(false) is limited to ADMIN, unlike the list
                // above.
                if ((allDataRequested || key.equals(KEY_LIST_ALL_CAMERAS)) && authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel()) {
                    StringBuilder sb2 = new StringBuilder();

                    List<CameraRow> rows = db.fetchAllRows(false);
                    for (CameraRow row : rows) {
                        StringUtils.appendWithSeparator(sb2, ",", "\"" + EncodingUtils.xmlEscape(row.name,false) + "\"");
                    }

                    sb.append(",\r\n");
                    sb.append(KEY_LIST_ALL_CAMERAS);
                    sb.append(" : [");
                    sb.append(sb2);
                    sb.append("]");
                }

                // Answered only for the exact key; a missing "value", an unknown name or a refused
                // viewer all leave just "{ result : 1" plus the closing brace.
                if (key.equals(KEY_CAMERA_INFO) && authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
                    String value = info.parms.get("value");
                    if (value != null) {
                        CameraRow row = db.fetchRowByCameraName(value);
                        if (row != null) {
                            // enabled is stored as text, and parseBoolean treats anything other
                            // than case-insensitive "true" as false. Only a caller exactly at
                            // VIEWER level is refused here.
                            if (!Boolean.parseBoolean(row.enabled) && authLevel.getLevel() == CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
                                // Viewers aren't allowed to see disabled cameras.
                            } else {
                                sb.append(",\r\n");
                                sb.append(KEY_CAMERA_INFO);
                                sb.append(" : {\r\n");
                                sb.append("id : ");
                                sb.append(row._id);
                                sb.append(",\r\n");
                                sb.append("name : \"");
                                sb.append(EncodingUtils.xmlEscape(row.name, false));
                                sb.append("\",\r\n");
                                sb.append("type : \"");
                                sb.append(EncodingUtils.xmlEscape(row.type,false));
                                sb.append("\",\r\n");
                                sb.append("enabled : ");
                                sb.append(row.enabled);
                                sb.append(",\r\n");
                                sb.append("ordinal : ");
                                sb.append(row.ordinal);

                                // Below ADMIN, the record stops after id, name, type, enabled and
                                // ordinal; admins also get url, camInstance, username and groups.
                                if (authLevel.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel()) {
                                    sb.append("\r\n");
                                } else {
                                    sb.append(",\r\n");
                                    sb.append("url : \"");
                                    sb.append(EncodingUtils.xmlEscape(row.url,false));
                                    sb.append("\",\r\n");
                                    // A null camInstance or username is written as an empty quoted
                                    // string because "" is passed as the fallback.
                                    String camInstance = EncodingUtils.xmlEscape(StringUtils.toString(row.camInstance,""),false);
                                    sb.append("camInstance : \"");
                                    sb.append(camInstance);
                                    sb.append("\",\r\n");
                                    sb.append("username : \"");
                                    sb.append(EncodingUtils.xmlEscape(StringUtils.toString(row.username,""),false));
                                    sb.append("\",\r\n");
                                    // setNames is kept as a ", "-terminated list, so "A, B, " is
                                    // output as "A, B". It is inserted as stored, without quoting
                                    // or escaping.
                                    String setNames = row.setNames != null ? row.setNames : "";
                                    if (setNames.length() > 0 && setNames.endsWith(", ")) {
                                        // don't output trailing ", "
                                        setNames = setNames.substring(0,setNames.length()-2);
                                    }
                                    sb.append("groups : [");
                                    sb.append(setNames);
                                    sb.append("]\r\n");
                                }

                                sb.append("}");
                            }
                        }
                    }
                }

                // Closes the object opened at "{ result : 1" whichever sections were added.
                sb.append("\r\n}");
            } else if (CgiAction.ACTION_SET.equals(action)) {
                if (key.equals(KEY_RECALL_GROUP)) {
                    // Set keys other than the six handled below append nothing and return an empty
                    // reply.
                    boolean SetAllowed = authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel();

                    // non-admins get an authorization request
                    authRequired = !SetAllowed;

                    String groupName = null;
                    boolean groupExists = false;
                    if (SetAllowed) {
                        groupName = info.parms.get("value");
                        if (groupName != null) {
                            List<String> groupNames = WebCamCamerasDbUtils.getSelectionNames(db);
                            // The group must be one of the stored selection names; an unknown or
                            // missing name gives result 0 and changes nothing.
                            if (groupNames.contains(groupName)) {
                                groupExists = true;
                            }
                        }
                    }

                    boolean result = groupExists;

                    if (result) {
                        Handler activityHandler = BackgroundService.getAppActivityHandler();
                        // With a live activity, the group name is handed over through its handler
                        // and this method changes no table or settings itself.
                        if (activityHandler != null) {
                            // hand it over to the app activity
                            CommonHandler.CommonHandlerUtils.sendRecallGroup(activityHandler, groupName);
                        } else {
                            // no activity so we need to have the background thread restart it
                            // and save settings

                            // save the name to settings
                            SharedPreferences prefs = ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
                            Settings settings = Settings.createFromSharedPreferences(prefs);

                            // load the new selection to the camera db table
                            WebCamCamerasDbUtils.loadSelectionName(db, groupName);

                            settings.setLastSetName(groupName);
                            settings.saveToSharedPreferences(prefs);

                            // tear down the background record thread and start up with the new group
                            BackgroundRecord bgThread = BackgroundRecord.getSingleton();
                            if (bgThread.isRunning()) {
                                bgThread.stopRecordMode();
                                bgThread.startRecordMode(ctx, false);
                            }
                        }
                    }

                    sb.append("{ result : ");
                    sb.append(result ? 1 : 0);
                    sb.append(" }");
                } else if (key.equals(KEY_IMPORT_CAMERA_XML)) {
                    boolean SetAllowed = authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel();
                    // Starts at 1 for admins and 0 for everyone else; any later step that fails
                    // sets it back to 0.
                    int result = SetAllowed ? 1 : 0;
                    if (!UpgradeUtils.isUpgraded(ctx)) {
                        // if they aren't upgraded they can only import while the db holds
                        // fewer than 6 cameras
                        int nDbCams = WebCamCamerasDbUtils.getTotalCameraCount(db);
                        if (nDbCams >= 6) {
                            result = 0;
                        }
                    }
                    String data = null;
                    if (result > 0) {
                        data = info.parms.get("value");
                        if (StringUtils.isEmpty(data)) {
                            result = 0;
                        } else {
                            if (data != null) {
                                // These three forms are used as given: a link scheme, a URL or raw
                                // XML. Anything else is treated as base64 text.
                                if (data.startsWith("ipcamxml:") || data.startsWith("http") || data.startsWith("<cameras")) {
                                    // keep as is, use it or download it
                                } else {
                                    // try to base 64 decode it
                                    byte[] bytes = null;
                                    try {
                                        String encoded = data;
                                        // Form decoding turns '+' into a space, so "ab+c" arrives
                                        // as "ab c" and is restored before decoding.
                                        encoded = encoded.replaceAll(" ", "+"); // restore '+' characters received as spaces
                                        bytes = EncodingUtils.base64Decode(encoded);
                                    } catch (Exception ex) {
                                        // treated as undecodable below
                                    }

                                    // An undecodable payload leaves data null, which ends with
                                    // result 0 further down.
                                    if (bytes != null) {
                                        data = new String(bytes);
                                    } else {
                                        data = null;
                                    }
                                }
                            }
                            if (data != null) {
                                if (data.startsWith("ipcamxml://")) {
                                    data = data.replace("ipcamxml://", "http://");
                                }
                                if (data != null && data.startsWith("http")) {
                                    // it is a url so download it
                                    data = WebCamUtils.loadWebCamTextManual(data, null, null, 15000);
                                }
                            }
                        }
                    }

                    if (result > 0) {
                        // possibly no cameras data pulled, detect that here and don't bother
                        if (StringUtils.isEmpty(data)) {
                            result = 0;
                        }
                    }

                    if (result > 0) {
                        // determine if overwrite or not

                        Ptr<Boolean> overwrite = new Ptr<Boolean>("1".equals(info.parms.get("overwrite")));
                        InputStream stream = null;
                        try {
                            stream = new ByteArrayInputStream(data.getBytes());
                            // The reply carries whatever int importXml returns, so it can differ
                            // from 1; notification runs only when that value is above 0.
                            result = WebCamCamerasDbUtils.importXml(db, Integer.MAX_VALUE, overwrite, stream, null);
                            // Invalid cameras are removed after the import in the same try, so an
                            // exception here reports 0 even if rows were already imported.
                            DemoCams.deleteInvalidCameras(ctx, db, true);
                        } catch (Exception ex) {
                            result = 0;
                        } finally {
                            // The stream is closed whether or not the import threw.
                            CloseUtils.close(stream);
                        }
                    }

                    if (result > 0) {
                        notifyCamerasChanged(ctx);
                    }

                    sb.append("{ result : ");
                    sb.append(result);
                    sb.append(" }");

                } else if (key.equals(KEY_ADD_CAMERA)) {
                    boolean SetAllowed = authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel();
                    // Adding requires ADMIN and a camera definition built from the request
                    // parameters.
                    boolean result = SetAllowed;

                    if (!UpgradeUtils.isUpgraded(ctx)) {
                        // if they aren't upgraded they can only add while the db holds
                        // fewer than 6 cameras
                        int nDbCams = WebCamCamerasDbUtils.getTotalCameraCount(db);
                        if (nDbCams >= 6) {
                            result = false;
                        }
                    }

                    CameraRow row = null;
                    if (result) {
                        final String VALUE_PARAMS = "params";
                        String value = info.parms.get("value");

                        // Only value="params" is supported; any other value leaves row null, so
                        // the add fails.
                        if (StringUtils.equals(value, VALUE_PARAMS)) {
                            row = CameraRow.createFromIpcamSchemeParams(info.parms);
                            if (row != null) {
                                // A row that is built but invalid fails through isValidCameraRow
                                // rather than through the null check below.
                                result = DemoCams.isValidCameraRow(ctx, row, true);
                            }
                        }

                        if (row == null) {
                            // invalid definition or it was incomplete
                            result = false;
                        }
                    }

                    if (result) {
                        boolean overwrite = "1".equals(info.parms.get("overwrite"));
                        // Cameras are matched by name. A new name is appended after the current
                        // maximum ordinal (max 4 gives 5); an existing name fails unless overwrite
                        // is "1", in which case the existing row takes the new fields and is
                        // updated.
                        CameraRow existingRow = db.fetchRowByCameraName(row.name);

                        // a match is a conflict or overwrite candidate
                        if (existingRow == null) {
                            row.ordinal = db.getMaxOrdinal()+1;
                            db.createRow(row);
                        } else if (!overwrite) {
                            result = false;
                        } else {
                            existingRow.copyFromAnotherRow(row);
                            db.updateRow(existingRow);
                        }
                    }

                    if (result) {
                        notifyCamerasChanged(ctx);
                    }

                    sb.append("{ result : ");
                    sb.append(result ? 1 : 0);
                    sb.append(" }");

                } else if (key.equals(KEY_DELETE_CAMERA)) {
                    boolean SetAllowed = authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel();
                    // Delete needs ADMIN and a "value" that names an existing camera.
                    boolean result = SetAllowed;

                    CameraRow row = null;
                    if (result) {
                        String value = info.parms.get("value");
                        if (value != null) {
                            // ensure it is present
                            row = db.fetchRowByCameraName(value);
                            if (row == null) {
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    }

                    if (result) {
                        // Rows are deleted by the _id of the row fetched by name above.
                        db.deleteRow(row._id);
                    }

                    if (result) {
                        notifyCamerasChanged(ctx);
                    }

                    sb.append("{ result : ");
                    sb.append(result ? 1 : 0);
                    sb.append(" }");

                } else if (key.equals(KEY_ENABLE_DISABLE_CAMERA)) {
                    boolean SetAllowed = authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel();
                    // Same admin and name checks as delete, then the enabled flag is changed.
                    boolean result = SetAllowed;

                    CameraRow row = null;
                    if (result) {
                        String value = info.parms.get("value");
                        if (value != null) {
                            // ensure it is present
                            row = db.fetchRowByCameraName(value);
                            if (row == null) {
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    }

                    Boolean enabled = null;
                    if (result) {
                        // only two choices supported
                        String strEnabled = info.parms.get("enable");
                        // Only "1" enables; a missing or any other "enable" value disables. The
                        // flag is stored as the text "true" or "false", which parseBoolean in
                        // camera_info reads back.
                        enabled = "1".equals(strEnabled) ? Boolean.TRUE : Boolean.FALSE;
                        row.enabled = enabled.toString();
                        db.updateRow(row);
                    }

                    if (result) {
                        notifyCamerasChanged(ctx);
                    }

                    sb.append("{ result : ");
                    sb.append(result ? 1 : 0);
                    sb.append(" }");

                } else if (key.equals(KEY_RENAME_CAMERA)) {
                    boolean SetAllowed = authLevel.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel();
                    // Rename needs ADMIN, an existing camera in "value" and a non-empty
                    // "new_name".
                    boolean result = SetAllowed;

                    CameraRow row = null;
                    String newName = null;
                    if (result) {
                        String value = info.parms.get("value");
                        newName = info.parms.get("new_name");
                        // new_name must be non-empty and no other camera's name, and value must
                        // name an existing camera.
                        if (value != null && !StringUtils.isEmpty(newName)) {
                            // ensure it is present
                            row = db.fetchRowByCameraName(value);
                            CameraRow other = db.fetchRowByCameraName(newName);
                            // The conflict check compares ids, so renaming a camera to its own
                            // current name passes and rewrites the same row, while a name held by
                            // another camera gives result 0.
                            if (row == null || (other != null && other._id != row._id)) {
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    }

                    if (result) {
                        row.name = newName;
                        db.updateRow(row);
                    }

                    if (result) {
                        notifyCamerasChanged(ctx);
                    }

                    sb.append("{ result : ");
                    sb.append(result ? 1 : 0);
                    sb.append(" }");
                }
            }
        } catch (Exception ex) {
            // After an exception the reply is whatever sb held at that point, which may be partial
            // text or empty, and it is still sent.
            Log.e(getClass().getSimpleName(), "exception", ex);
        } finally {
            try {
                // Close errors are swallowed so they cannot replace the reply.
                db.close();
            } catch (Exception ex) {
                // ignored
            }
        }

        // Only the recall-group branch can get here with authRequired set; the body still holds
        // its "{ result : 0 }" text.
        if (authRequired) {
            // auth not allowed or failed
            resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", sb.toString());
            CgiAuthUtils.addHeaderRequestAuth(resp);
        } else {
            resp = new NanoHTTPD.Response(sb.toString());
        }

        return resp;
    }

    @Override
    public boolean isAuthRequired() {
        // Reports true for every request of this section, matching the level checks done inside
        // serve.
        return true;
    }
}
