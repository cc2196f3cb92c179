/*
 * Drives the app's web API over real HTTP on 127.0.0.1. Each test starts a viewer on a port
 * freshly found free, creates the service it asked for, and sends /get queries and /set form posts
 * with Basic logins. The tests then check status codes, exact reply bodies, the camera table and
 * the viewer's list. The admin login reads every list and may change the table; the viewer login
 * sees only enabled cameras and is refused changes. Until the store upgrade is restored, answers
 * carry only the upgrade text. Table changes show in the viewer's list only after idle runs the
 * main looper.
 */
package com.obmetra.trafficcams;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obmetra.trafficcams.background.BackgroundService;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The web API over HTTP on 127.0.0.1, with the viewer and the service joined as the app joins them.
 */
public class WebApiTest extends AppTestBase {
	/**
	 * The two logins that the tests expect the server to accept, one per role.
	 */
	static final String ADMIN = basic("admin:admin");
	static final String VIEWER = basic("viewer:viewer");
	/**
	 * OK and REFUSED are the whole bodies of an accepted and a refused change.
	 */
	static final String OK = "{ result : 1 }";
	static final String REFUSED = "{ result : 0 }";
	/**
	 * An accepted read with nothing to report: result 1 and no keys, with a CRLF before the brace,
	 * unlike OK.
	 */
	static final String NOTHING = "{ result : 1\r\n}";
	/**
	 * The Basic challenge sent along with every 401.
	 */
	static final String REALM = "Basic realm=\"camera_db\"";

	/**
	 * Set by startViewerController; call uses it, so a viewer must be started before the first
	 * request.
	 */
	int port;

	@Test
	public void refusesRequestsWithoutLoginOrHandler() throws Exception {
		startViewer();
		// Each of no login, a wrong password, undecodable Base64 and a login without a colon gets
		// a 401 for a supported key.
		Reply noLogin = call(null, "/get", "key", "camera_db.list_groups");
		assertEquals(401, noLogin.code);
		assertEquals(REALM, noLogin.auth);
		assertEquals(401, call(basic("admin:wrong"), "/get", "key", "camera_db.list_groups").code);
		assertEquals(401, call("Basic %%%", "/get", "key", "camera_db.list_groups").code);
		assertEquals(401, call(basic("admin"), "/set", "key", "camera_db.list_groups").code);

		// no handler supports the key: not found, before any login is asked for
		assertEquals(404, call(null, "/get", "key", "other").code);
		assertEquals(404, call(ADMIN, "/get", "key", "camera_db").code);
		assertEquals(404, call(ADMIN, "/get").code);
		assertEquals(404, call(ADMIN, "/list", "key", "camera_db.list_groups").code);
	}

	@Test
	public void notUpgradedGetsOnlyTheUpgradeText() throws Exception {
		WebCamViewerActivity activity = startViewer();
		String text = context.getString(R.string.determine_type_upgrade);
		Reply list = call(ADMIN, "/get", "key", "camera_db.list_all_cameras");
		// Not upgraded, the server still answers 200 but puts the upgrade text in place of data.
		assertEquals(200, list.code);
		assertEquals(text, list.body);
		assertEquals(text, add(ADMIN, "name", "Cam", "type", "MJPEG", "url", "http://cam/1").body);
		idle();
		// The add was not applied: the table stays empty and the viewer shows nothing.
		assertEquals(0, rows().size());
		assertEquals(asList(), shown(activity));
	}

	@Test
	public void adminReadsListsAndCameraInfo() throws Exception {
		// inserted out of ordinal order: lists follow the ordinals
		seed("Bay", 3, false, "Night, ");
		// setNames lists groups as "name, " pairs with a trailing separator.
		seed("Elm", 2, true, "Airport, Downtown, ");
		long id = seed("North & Main", 1, true, "Downtown, Night, ");
		upgradeThroughStore();
		startViewer();

		// Groups come in first-seen order over cameras sorted by ordinal: North & Main (1) gives
		// Downtown, Night; Elm (2) adds Airport; Bay's Night is a repeat.
		assertEquals("{ result : 1,\r\ncamera_db.list_groups : [\"Downtown\",\"Night\",\"Airport\"]\r\n}",
				call(ADMIN, "/get", "key", "camera_db.list_groups").body);
		// Names are HTML-escaped in replies, so & becomes &amp;; disabled Bay is left out.
		assertEquals("{ result : 1,\r\ncamera_db.list_enabled_cameras : [\"North &amp; Main\",\"Elm\"]\r\n}",
				call(ADMIN, "/get", "key", "camera_db.list_enabled_cameras").body);
		assertEquals("{ result : 1,\r\ncamera_db.list_all_cameras : [\"North &amp; Main\",\"Elm\",\"Bay\"]\r\n}",
				call(ADMIN, "/get", "key", "camera_db.list_all_cameras").body);
		// "camera_db.*" returns all three lists at once, and the value is ignored.
		assertEquals("{ result : 1,\r\ncamera_db.list_groups : [\"Downtown\",\"Night\",\"Airport\"],\r\n"
				+ "camera_db.list_enabled_cameras : [\"North &amp; Main\",\"Elm\"],\r\n"
				+ "camera_db.list_all_cameras : [\"North &amp; Main\",\"Elm\",\"Bay\"]\r\n}",
				call(ADMIN, "/get", "key", "camera_db.*", "value", "North & Main").body);

		// The admin's camera_info adds url, camInstance, username and groups, the groups unquoted
		// and without the trailing separator.
		assertEquals("{ result : 1,\r\ncamera_db.camera_info : {\r\nid : " + id + ",\r\nname : \"North &amp; Main\",\r\n"
				+ "type : \"MJPEG\",\r\nenabled : true,\r\nordinal : 1,\r\nurl : \"http://cam/North &amp; Main\",\r\n"
				+ "camInstance : \"2\",\r\nusername : \"user\",\r\ngroups : [Downtown, Night]\r\n}\r\n}",
				call(ADMIN, "/get", "key", "camera_db.camera_info", "value", "North & Main").body);
		// the admin sees disabled cameras too
		assertTrue(call(ADMIN, "/get", "key", "camera_db.camera_info", "value", "Bay").body.contains("name : \"Bay\",\r\ntype : \"MJPEG\",\r\nenabled : false,"));
		// An unknown name and a missing value both give the empty accepted reply.
		assertEquals(NOTHING, call(ADMIN, "/get", "key", "camera_db.camera_info", "value", "Nowhere").body);
		assertEquals(NOTHING, call(ADMIN, "/get", "key", "camera_db.camera_info").body);
	}

	@Test
	public void viewerReadsOnlyEnabledCamerasWithoutAdminFields() throws Exception {
		long id = seed("Elm", 1, true, "Airport, ");
		seed("Bay", 2, false, "Night, ");
		upgradeThroughStore();
		startViewer();

		// The admin-only lists give the viewer the empty reply, not a 401.
		assertEquals(NOTHING, call(VIEWER, "/get", "key", "camera_db.list_groups").body);
		assertEquals(NOTHING, call(VIEWER, "/get", "key", "camera_db.list_all_cameras").body);
		// For the viewer, the wildcard returns only the enabled list.
		assertEquals("{ result : 1,\r\ncamera_db.list_enabled_cameras : [\"Elm\"]\r\n}",
				call(VIEWER, "/get", "key", "camera_db.*").body);
		// The viewer's camera_info stops at ordinal: no url, login or groups.
		assertEquals("{ result : 1,\r\ncamera_db.camera_info : {\r\nid : " + id + ",\r\nname : \"Elm\",\r\n"
				+ "type : \"MJPEG\",\r\nenabled : true,\r\nordinal : 1\r\n}\r\n}",
				call(VIEWER, "/get", "key", "camera_db.camera_info", "value", "Elm").body);
		assertEquals(NOTHING, call(VIEWER, "/get", "key", "camera_db.camera_info", "value", "Bay").body);
	}

	@Test
	public void addCamera() throws Exception {
		// A saved group name that the add is expected to clear.
		seed("Old", 4, true, "G, ");
		prefs().edit().putString("lastSetName", "G").commit();
		upgradeThroughStore();
		WebCamViewerActivity activity = startViewer();

		// The value "params" makes add_camera read the camera from the separate form fields.
		assertEquals(OK, add(ADMIN, "name", "New", "type", "MJPEG", "url", "http://cam/new").body);
		idle();
		assertEquals(asList("Old", "New"), shown(activity));
		CameraRow added = row("New");
		// The new camera follows Old's ordinal 4, so it lists last.
		assertEquals(5, added.ordinal);
		// the table no longer matches the saved group
		assertNull(prefs().getString("lastSetName", null));

		// the name is taken: refused unless overwrite=1, which updates the row in place
		assertEquals(REFUSED, add(ADMIN, "name", "New", "type", "MJPEG", "url", "http://cam/other").body);
		assertEquals("http://cam/new", row("New").url);
		// With overwrite=1 the row is updated, and enabled=false also drops it from the viewer.
		assertEquals(OK, add(ADMIN, "overwrite", "1", "name", "New", "type", "H264", "url", "http://cam/other", "enabled", "false").body);
		idle();
		assertEquals(asList("Old"), shown(activity));
		CameraRow updated = row("New");
		// Overwrite keeps the row's _id and ordinal and replaces the other given fields.
		assertEquals(added._id, updated._id);
		assertEquals(5, updated.ordinal);
		assertEquals("H264", updated.type);
		assertEquals("http://cam/other", updated.url);

		// A missing url, the value "xml" instead of "params", and a viewer login are each refused
		// without adding a row.
		assertEquals(REFUSED, add(ADMIN, "name", "NoUrl", "type", "MJPEG").body);
		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.add_camera", "value", "xml", "name", "X", "type", "MJPEG", "url", "http://cam/x").body);
		assertEquals(REFUSED, add(VIEWER, "name", "ByViewer", "type", "MJPEG", "url", "http://cam/v").body);
		assertEquals(2, rows().size());
	}

	@Test
	public void deleteCamera() throws Exception {
		seed("A", 1, true, null);
		seed("B", 2, true, null);
		upgradeThroughStore();
		WebCamViewerActivity activity = startViewer();

		// The viewer's list drops the deleted camera after the looper runs.
		assertEquals(OK, call(ADMIN, "/set", "key", "camera_db.delete_camera", "value", "A").body);
		idle();
		assertEquals(asList("B"), shown(activity));
		// A second delete of the same name, a missing name and a viewer login are all refused.
		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.delete_camera", "value", "A").body);
		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.delete_camera").body);
		assertEquals(REFUSED, call(VIEWER, "/set", "key", "camera_db.delete_camera", "value", "B").body);
		assertEquals(1, rows().size());
	}

	@Test
	public void enableDisableCamera() throws Exception {
		seed("A", 1, true, null);
		seed("B", 2, true, null);
		upgradeThroughStore();
		WebCamViewerActivity activity = startViewer();

		assertEquals(OK, call(ADMIN, "/set", "key", "camera_db.enable_disable_camera", "value", "A", "enable", "0").body);
		idle();
		assertEquals(asList("B"), shown(activity));
		// The flag is stored as the text "false", the same form that seed writes.
		assertEquals("false", row("A").enabled);
		assertEquals(OK, call(ADMIN, "/set", "key", "camera_db.enable_disable_camera", "value", "A", "enable", "1").body);
		idle();
		assertEquals(asList("A", "B"), shown(activity));

		// An unknown name, a missing name and a viewer login are refused, and B keeps "true".
		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.enable_disable_camera", "value", "C", "enable", "1").body);
		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.enable_disable_camera", "enable", "1").body);
		assertEquals(REFUSED, call(VIEWER, "/set", "key", "camera_db.enable_disable_camera", "value", "B", "enable", "0").body);
		assertEquals("true", row("B").enabled);
	}

	@Test
	public void renameCamera() throws Exception {
		seed("A", 1, true, null);
		upgradeThroughStore();
		WebCamViewerActivity activity = startViewer();

		// The rename replaces the name, so A no longer exists.
		assertEquals(OK, call(ADMIN, "/set", "key", "camera_db.rename_camera", "value", "A", "new_name", "C").body);
		idle();
		assertEquals(asList("C"), shown(activity));
		assertNull(row("A"));

		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.rename_camera", "value", "A", "new_name", "D").body);
		// An empty new name is refused as well as an unknown or missing old name.
		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.rename_camera", "value", "C", "new_name", "").body);
		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.rename_camera", "new_name", "D").body);
		assertEquals(REFUSED, call(VIEWER, "/set", "key", "camera_db.rename_camera", "value", "C", "new_name", "D").body);
		assertEquals("C", rows().get(0).name);
	}

	@Test
	public void importCameraXmlRawBase64AndUrl() throws Exception {
		upgradeThroughStore();
		WebCamViewerActivity activity = startViewer();
		// serves one camera named as the path; /missing answers 404
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", ex -> {
			String name = ex.getRequestURI().getPath().substring(1);
			byte[] xml = camXml(name, "http://cam/" + name).getBytes(UTF_8);
			// The 404 reply still carries a body; the import is expected to refuse it by the
			// status alone.
			ex.sendResponseHeaders(name.equals("missing") ? 404 : 200, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		web.start();
		String host = "127.0.0.1:" + web.getAddress().getPort();
		try {
			// a camera without a url is imported and then removed as invalid; one without a name is skipped
			assertEquals("{ result : 2 }", importXml(ADMIN, "<cameras><camera name=\"Raw\" type=\"MJPEG\" url=\"http://cam/raw\" setNames=\"A, \" />"
					+ "<camera name=\"NoUrl\" type=\"MJPEG\" /><camera type=\"MJPEG\" url=\"http://cam/x\" /></cameras>").body);
			idle();
			assertEquals(asList("Raw"), shown(activity));
			assertEquals("A, ", row("Raw").setNames);
			assertNull(row("NoUrl"));

			// base64 whose '+' arrive as spaces, as when a client sends them unescaped
			String base64 = Base64.getEncoder().encodeToString(camXml("Coded", "http://cam/coded").getBytes(UTF_8));
			assertTrue(base64.contains("+"));
			assertEquals(OK, importXml(ADMIN, base64.replace('+', ' ')).body);
			// Both the http and the ipcamxml scheme fetch the XML from the local server.
			assertEquals(OK, importXml(ADMIN, "http://" + host + "/Web").body);
			assertEquals(OK, importXml(ADMIN, "ipcamxml://" + host + "/Scheme").body);
			// A 404 from the server refuses the import.
			assertEquals(REFUSED, importXml(ADMIN, "http://" + host + "/missing").body);
			idle();
			assertEquals(asList("Raw", "Coded", "Web", "Scheme"), shown(activity));
			assertEquals("http://cam/Web", row("Web").url);
		} finally {
			web.stop(0);
		}
	}

	@Test
	public void importCameraXmlOverwriteAndRefusals() throws Exception {
		long id = seed("Cam", 1, true, "G, ");
		prefs().edit().putString("lastSetName", "G").commit();
		upgradeThroughStore();
		startViewer();

		// a taken name is skipped: nothing imported, nothing changed
		assertEquals(REFUSED, importXml(ADMIN, camXml("Cam", "http://cam/new")).body);
		assertEquals("http://cam/Cam", row("Cam").url);
		assertEquals("G", prefs().getString("lastSetName", null));
		// With overwrite=1 the same XML updates the row in place, keeping its _id.
		assertEquals(OK, call(ADMIN, "/set", "key", "camera_db.import_camera_xml", "overwrite", "1", "value", camXml("Cam", "http://cam/new")).body);
		assertEquals("http://cam/new", row("Cam").url);
		assertEquals(id, row("Cam")._id);

		// Text that is neither XML, Base64 nor a URL is refused, as is an empty value or a viewer
		// login.
		assertEquals(REFUSED, importXml(ADMIN, "%%%").body);
		assertEquals(REFUSED, importXml(ADMIN, "").body);
		assertEquals(REFUSED, importXml(VIEWER, camXml("ByViewer", "http://cam/v")).body);
		// broken XML fails, though the cameras read before the error stay
		assertEquals(REFUSED, importXml(ADMIN, "<cameras><camera name=\"Part\" type=\"MJPEG\" url=\"http://cam/p\" /><camera").body);
		assertEquals(asList("Cam", "Part"), names(rows()));
	}

	@Test
	public void recallGroupThroughTheViewer() throws Exception {
		seedGroups();
		upgradeThroughStore();
		WebCamViewerActivity activity = startViewer();

		// G3 has no cameras, and a missing group name is refused.
		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.recall_group", "value", "G3").body);
		assertEquals(REFUSED, call(ADMIN, "/set", "key", "camera_db.recall_group").body);
		Reply viewer = call(VIEWER, "/set", "key", "camera_db.recall_group", "value", "G1");
		// The viewer gets a 401 with the challenge but still a REFUSED body, and nothing changes.
		assertEquals(401, viewer.code);
		assertEquals(REALM, viewer.auth);
		assertEquals(REFUSED, viewer.body);
		idle();
		assertEquals(asList("A", "B"), shown(activity));
		assertNull(prefs().getString("lastSetName", null));

		// Recalling G1 enables A and C, which both list G1, and disables B.
		assertEquals(OK, call(ADMIN, "/set", "key", "camera_db.recall_group", "value", "G1").body);
		idle();
		assertEquals(asList("A", "C"), shown(activity));
		assertEquals("G1", prefs().getString("lastSetName", null));
	}

	@Test
	public void recallGroupWithoutViewer() throws Exception {
		seedGroups();
		upgradeThroughStore();
		ActivityController<WebCamViewerActivity> viewer = startViewerController();
		// With no viewer left, the recall is expected to change the table directly.
		viewer.destroy();

		assertEquals(OK, call(ADMIN, "/set", "key", "camera_db.recall_group", "value", "G2").body);
		// G2 enables B and C and disables A, and the group is saved as last recalled.
		assertEquals(asList("B", "C"), names(enabledRows()));
		assertEquals("G2", prefs().getString("lastSetName", null));
	}

	// --- helpers ---

	void seedGroups() {
		// C starts disabled and is in both groups, so each recall changes which cameras are shown.
		seed("A", 1, true, "G1, ");
		seed("B", 2, true, "G2, ");
		seed("C", 3, false, "G1, G2, ");
	}

	ActivityController<WebCamViewerActivity> startViewerController() throws IOException {
		// Binds port 0 to learn a free port, then releases it for the app's web server.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Stored before the viewer starts, so the server reads this port when it comes up.
		prefs().edit().putInt("webServerPort", port).commit();
		ActivityController<WebCamViewerActivity> viewer = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		// the host's part: create the service that the viewer started
		Robolectric.buildService(BackgroundService.class, shadowOf((Application) context).getNextStartedService()).create();
		return viewer;
	}

	WebCamViewerActivity startViewer() throws IOException {
		return startViewerController().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> shown(WebCamViewerActivity activity) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < activity._cameraNames.getCount(); i++)
			names.add(activity._cameraNames.getItem(i));
		return names;
	}

	List<CameraRow> rows() {
		return fetch(false);
	}

	List<CameraRow> enabledRows() {
		return fetch(true);
	}

	List<CameraRow> fetch(boolean enabledOnly) {
		// Each fetch opens its own connection and closes it, even when the read throws.
		WebCamCamerasDb db = new WebCamCamerasDb(context);
		db.open();
		try {
			return db.fetchAllRows(enabledOnly);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns null when no row has the name, which the delete and rename tests rely on.
	 */
	CameraRow row(String name) {
		for (CameraRow row : rows())
			if (row.name.equals(name))
				return row;
		return null;
	}

	static List<String> names(List<CameraRow> rows) {
		List<String> names = new ArrayList<>();
		for (CameraRow row : rows)
			names.add(row.name);
		return names;
	}

	static String camXml(String name, String url) {
		// The name and url go in unescaped, so they must hold no quotes or angle brackets.
		return "<cameras><camera name=\"" + name + "\" type=\"MJPEG\" url=\"" + url + "\" /></cameras>";
	}

	static String basic(String login) {
		return "Basic " + Base64.getEncoder().encodeToString(login.getBytes(UTF_8));
	}

	Reply add(String auth, String... fields) throws IOException {
		// add_camera reads "params" as the value, then the camera fields as further form fields.
		List<String> params = new ArrayList<>(asList("key", "camera_db.add_camera", "value", "params"));
		params.addAll(asList(fields));
		return call(auth, "/set", params.toArray(new String[0]));
	}

	Reply importXml(String auth, String value) throws IOException {
		return call(auth, "/set", "key", "camera_db.import_camera_xml", "value", value);
	}

	static class Reply {
		int code;
		String auth;
		String body;
	}

	/** GETs /get and other paths with the parameters in the query, POSTs /set with them as a form. */
	Reply call(String authorization, String path, String... params) throws IOException {
		StringBuilder query = new StringBuilder();
		// Parameters come in name and value pairs, and only values are encoded; ("key", "a b")
		// gives "key=a+b". An odd count throws.
		for (int i = 0; i < params.length; i += 2)
			query.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		boolean post = path.equals("/set");
		// /set sends its parameters in the body; other paths get them as a query, added only when
		// there are any.
		URL url = new URL("http://127.0.0.1:" + port + path + (post || query.length() == 0 ? "" : "?" + query));
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5000);
		// The 30 s read allows for URL imports, where the server itself fetches from the local web
		// server.
		conn.setReadTimeout(30000);
		if (authorization != null)
			conn.setRequestProperty("Authorization", authorization);
		try {
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.getOutputStream().write(query.toString().getBytes(UTF_8));
			}
			Reply reply = new Reply();
			reply.code = conn.getResponseCode();
			reply.auth = conn.getHeaderField("WWW-Authenticate");
			// A status of 400 or more has its body on the error stream, which may be null; null
			// gives an empty body.
			InputStream in = reply.code < 400 ? conn.getInputStream() : conn.getErrorStream();
			reply.body = in == null ? "" : new String(in.readAllBytes(), UTF_8);
			return reply;
		} finally {
			conn.disconnect();
		}
	}
}
