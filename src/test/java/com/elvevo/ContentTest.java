/*
 * Checks the application's content handling against the shipped app JSON and against small JSON
 * built in each test. It covers integrity checks, category paths, stored settings, failed
 * downloads, beacon syncing with the Bluetooth check, and image loading through the memory cache.
 * AppTestCase clears the static JSON and the app id after each test.
 */
package com.elvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elvevo.AppsBuilderApplication.ABResult;
import com.elvevo.AppsBuilderApplication.DownloadData;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ContentTest extends AppTestCase {

	@Test
	public void appJsonComesFromTheShippedFileAndPassesTheIntegrityCheck() throws Exception {
		Activity activity = activity();
		JSONObject json = AppsBuilderApplication.getJsonApp(app);
		assertEquals("Home", json.getJSONArray("categories").getJSONObject(0).getString("title"));
		// Reading the JSON also stores it in shared preferences under json.
		assertEquals(json.toString(), app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getString("json", null));
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, json));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
		// An empty categories array fails the check just as null does.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{'categories':[]}")));
		assertFalse(AppsBuilderApplication.hasBeacons(activity));
	}

	@Test
	public void categoriesAreFoundAndFilledByTheirPositions() throws Exception {
		Activity activity = activity();
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{'categories':[{'title':'A'},{'title':'B','child':[{'title':'B0'}]}]}"));
		// Positions are child indexes counted from the root: [1, 0] is B's first child B0, so the
		// added array becomes B0's children and [1, 0, 0] finds B00.
		app.addContentToTree(activity, new ArrayList<>(Arrays.asList(1, 0)), new JSONArray("[{'title':'B00'}]"));
		assertEquals("B00", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 0, 0))).getString("title"));
		assertEquals("B", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1))).getString("title"));
		// An index past the end gives null, and a null path gives the whole JSON.
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(5))));
		assertTrue(AppsBuilderApplication.getABCategory(activity, null).has("categories"));
	}

	@Test
	public void settingsKeepTheirRules() throws Exception {
		Activity activity = activity();
		// True only on the first call; the call itself records the start.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));

		String key = app.setNextFeed(activity, new JSONObject("{'feed':1}"));
		assertEquals(1, app.getFeed(activity, key).getInt("feed"));
		// The feed is read back by its key, yet nothing is stored in shared preferences under that
		// key.
		assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).contains(key));

		AppsBuilderApplication.setParseInfo(app, "id", "key");
		assertEquals("id", app.getParseInfo(app).getString("application_id"));
		AppsBuilderApplication.setParseInfo(app, null, null);
		assertFalse(app.getParseInfo(app).has("application_id"));

		app.setButtonLogout(app, true, true);
		// JSON with no pageoption leaves both logout flags as they were set; a pageoption without
		// auth clears both.
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{'categories':[{}]}"));
		app.checkForAuth(activity);
		assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{'pageoption':{}}"));
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(app) || app.isButtonMenuLogoutHome(app));
	}

	@Test
	public void failedDownloadStillCallsTheListenerWithNoResult() throws Exception {
		int port;
		// Binding port 0 gets a free port, which is closed again at once, so nothing listens there
		// and the connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HashMap<String, String> args = new HashMap<>();
		args.put("email", "anna@example.com");
		List<DownloadData> responses = new ArrayList<>();
		// sync is true, so the listener has run on this thread by the time the call returns.
		Utilities.getRemoteFile(app, "http://localhost:" + port + "/", args, responses::add, true);
		assertNull(responses.get(0)._result);
		// The args are copied into _args before getOutputStream opens the connection, so they
		// survive the failure.
		assertEquals("anna@example.com", responses.get(0)._args.getString("email"));
	}

	private static JSONObject beacon(int id, String uuid) throws Exception {
		return new JSONObject().put("id", id).put("enabled", true).put("uuid", uuid).put("major", 1).put("minor", 2);
	}

	@Test
	public void beaconsAreSyncedIntoTheTableThenBluetoothIsChecked() throws Exception {
		Activity activity = activity();
		List<ABResult> results = new CopyOnWriteArrayList<>();
		AppsBuilderApplication.setJsonApp(app, new JSONObject().put("beacons", new JSONArray().put(beacon(1, "a")).put(beacon(2, "b"))));
		// The first sync stores beacon 1 with uuid a and beacon 2 with uuid b. The notice is still
		// off, so the Bluetooth check reports at once.
		app.beacons(activity, results::add);
		AppsBuilderApplication.setJsonApp(app, new JSONObject().put("beacons", new JSONArray().put(beacon(1, "c"))));
		app.enableBluetoothNotification(app, true);
		// The second sync lists only beacon 1, now with uuid c. Beacon 1 is updated and beacon 2
		// is disabled. With the notice on, the result waits for the tap on the bar.
		app.beacons(activity, results::add);
		assertEquals("Bluetooth is off.", barText(activity));
		assertEquals(1, results.size());
		click(activity, R.id.mbButton);
		assertEquals(2, results.size());

		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		Cursor cursor = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) {
			rows.append(cursor.getInt(0)).append(cursor.getString(cursor.getColumnIndex("uuid")))
					.append(cursor.getInt(cursor.getColumnIndex("enabled"))).append(' ');
		}
		db.close();
		// Each row reads as id, uuid, enabled: 1c1 2b0.
		assertEquals("1c1 2b0 ", rows.toString());
	}

	@Test
	public void imagesAreFetchedOnceThenServedFromTheMemoryCache() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG, served for any path by a local HTTP server.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		String url = "http://localhost:" + images.getAddress().getPort() + "/logo.png";
		Activity activity = activity();
		List<ImageLoader.ImageContainer> loaded = new CopyOnWriteArrayList<>();
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					loaded.add(response);
				}
			}

			public void onErrorResponse(VolleyError error) {
			}
		};
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		// Volley fetches off the main thread and delivers on the main looper, hence await.
		await(() -> !loaded.isEmpty());
		images.stop(0);
		// The server is stopped by now, so a bitmap returned straight from get must come from the
		// cache.
		assertNotNull(AppsBuilderApplication.getImageLoader(activity).get(url, listener).getBitmap());
	}
}
