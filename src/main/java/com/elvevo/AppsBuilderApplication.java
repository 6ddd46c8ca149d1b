/*
 * Keeps app-wide state in one private preferences file and in static caches, and runs the app's
 * startup steps. onCreate registers push services from stored settings. An activity then calls
 * init, which resets layout flags, reads the demo and GPS resources, sets the server and reports
 * DEMO, RELEASE or PUSH mode to a listener. The app description JSON is cached statically and in
 * preferences, and category lookups walk its "categories"/"child" tree by lists of positions.
 * Facebook login stores the activity and callback in fields that the session callback reads later.
 */
package com.elvevo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.elvevo.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the Facebook Session.StatusCallback, so session state changes arrive in call().
 */
public class AppsBuilderApplication extends Application implements
		Session.StatusCallback {

	private static final String TAG = AppsBuilderApplication.class
			.getSimpleName();

	/**
	 * Name of the private preferences file that every stored setting in this class reads and
	 * writes.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.elvevo.AB_SHARED_PREFERENCES";
	public static final String AB_BROADCAST = "com.elvevo.intent.action.broadcast";
	public static final String AB_SERVICES = "com.elvevo.intent.action.services";
	public static final String AB_BEACONS_SERVICES = "com.elvevo.intent.action.beacons_services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	/**
	 * Intent extra key; init treats any non-null value of this extra on the launching intent as a
	 * push launch.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.elvevo.PUSH_INTENT";

	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;

	/**
	 * Listener saved by facebookLoginClicked and invoked by facebookView once the session is open;
	 * it stays null until a login is started.
	 */
	private OnABAuthListener authCallback;
	/**
	 * Set to true whenever facebookLoginClicked asks the session to open.
	 */
	public boolean facebookSessionStarted = false;
	/**
	 * Activity from the latest facebookLoginClicked; the background thread in facebookView uses it
	 * for the application and the app id.
	 */
	private Activity activity;
	/**
	 * Last feed parsed by getFeed; it is kept across calls, so a failed parse returns the previous
	 * feed, or null.
	 */
	private JSONObject feeds = null;
	/**
	 * A value of 0 means not set yet, and getAppId then loads the id from the app_id resource.
	 */
	private static int APP_ID = 0;
	/**
	 * In-memory copy of the app description, filled lazily by getJsonApp and replaced by
	 * setJsonApp.
	 */
	private static JSONObject jsonApp = null;
	/**
	 * Base URL for remote calls; setServer and getServer resolve it differently in demo and
	 * release mode.
	 */
	private String server;
	/**
	 * 1024 * 1024 * 4 = 4,194,304, passed as the size of the bitmap LRU image cache.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	/**
	 * The cache and loader are created together on the first getImageLoader call and are then
	 * shared by every caller.
	 */
	private static ImageLoader.ImageCache mImageCache;
	private static WebView advWebView;
	private static ImageLoader mImageLoader;
	private static RequestQueue requestImgQueue;
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	private boolean gpsEnabled;
	/**
	 * Shared location client; getGoogleServicesLocationClient asks AppsBuilderExtra to set it up
	 * while it is still null.
	 */
	public static LocationClient mLocationClient;
	/**
	 * The landscape lock and the three layout flags below are all reset to false by init on every
	 * non-push start.
	 */
	private boolean noLandscape;
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;

	/**
	 * Outcome passed to job and auth listeners.
	 */
	public static enum ABResult {
		SUCCESS, FAILED
	}

	/**
	 * Start mode reported by init: PUSH for a notification launch, otherwise DEMO or RELEASE
	 * depending on the demo resource.
	 */
	public static enum ABMode {
		DEMO, RELEASE, PUSH
	}

	/**
	 * Completion hook for startup jobs such as mailingList, promoPopup and beacons, so they can be
	 * chained one after another.
	 */
	public static interface OnJobCompleteListener {
		public void callback(ABResult result);
	}

	public static interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}

	public static interface OnSuccessListener {
		public void callback(boolean success);
	}

	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject json);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue fileQueue);
	}

	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

	/**
	 * Result holder handed to OnAsyncDownloadCompleteListener; promoPopup and facebookView parse
	 * _result as JSON.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}

	/**
	 * Static so that isDemoApp can be read without an instance; it stays false until init sets it.
	 */
	private static boolean demo = false;

	/**
	 * Push registration runs at process start, before any activity, and uses only the settings
	 * already stored by setParseInfo and setUrbanairshipInfo.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		registerToExternalPushService(getApplicationContext());
	}

	/**
	 * Configures each push service from its stored JSON. Parse starts when an application_id key
	 * exists and is otherwise initialized with empty credentials. Urban Airship takes off only
	 * when gcm_sender is present and non-empty.
	 */
	public void registerToExternalPushService(Context context) {
		JSONObject infos;
		// PARSE
		infos = getParseInfo(context);
		// getParseInfo falls back to an empty object, so with nothing stored this check fails and
		// the else branch runs.
		if (infos.has("application_id")) {
			Log.i("XXX", "PARSE ENABLED");
			String PARSE_APPLICATION_ID = infos.optString("application_id");
			String PARSE_CLIENT_KEY = infos.optString("client_key");
			Parse.initialize(context, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);
			// addUnique keeps repeated starts from adding the same id twice to the installation's
			// list; the installation is then saved in the background and its id is reported
			// through setServiceEvent.
			ParseInstallation.getCurrentInstallation().addUnique("appsbuilderid",
					getAppsBuilderId(getApplicationContext()));
			ParseInstallation.getCurrentInstallation().saveInBackground();
			Utilities.setServiceEvent(context, "parse",
					ParseInstallation.getCurrentInstallation()
							.getInstallationId());
		} else {
			// shutdown PARSE
			Log.i("XXX", "switch off parse");
			Parse.initialize(context, "", "");
		}

		// URBAN AIRSHIP
		infos = getUrbanairshipInfo(this);
		// Both checks are needed: a key that was stored with an empty value must not start the
		// service.
		if (infos.has("gcm_sender")) {
			if (!TextUtils.isEmpty(infos.optString("gcm_sender"))) {
				Log.i("XXX", "URBAN ENABLED");
				String GCM_SENDER = infos.optString("gcm_sender");
				String APP_KEY = infos.optString("app_key");
				String APP_SECRET = infos.optString("app_secret");
				// start takeOff
				AirshipConfigOptions options = AirshipConfigOptions
						.loadDefaultOptions(context);
				options.gcmSender = GCM_SENDER;
				options.developmentAppKey = APP_KEY;
				options.developmentAppSecret = APP_SECRET;
				options.inProduction = false;
				options.additionalGCMSenderIds = new String[] {
						"GCM_SENDER_ID_1", "GCM_SENDER_ID_2" };
				UAirship.takeOff(this, options);
				PushManager pushManager = UAirship.shared().getPushManager();
				// If takeOff produced no push manager, notifications are simply not enabled.
				if (pushManager == null)
					return;
				pushManager.setUserNotificationsEnabled(true);
			}
		}
	}

	/**
	 * A launch carrying the push extra skips all setup and reports PUSH at once. Otherwise the
	 * flags are reset, and demo and GPS are read as string resources equal to "1". The server is
	 * then set, location retrieval, device registration and bluetooth notification are prepared,
	 * and DEMO or RELEASE is reported.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener onABModeListener) {
		if (activity.getIntent()
				.getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
			onABModeListener.callback(AppsBuilderApplication.ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and store it.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			new AppsBuilderExtra().initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			// Bluetooth notifications are switched on at every non-push start, overwriting any
			// stored choice.
			enableBluetoothNotification(getApplicationContext(), true);
			// Demo mode leaves APP_ID untouched. Release mode parses the app_id resource into it,
			// and that parse throws NumberFormatException if the resource is not an integer.
			if (isDemoApp()) {
				// DEMO MODE
				onABModeListener.callback(AppsBuilderApplication.ABMode.DEMO);
			} else {
				// RELEASE MODE
				// set APP_ID
				setAppId(activity, Integer.parseInt(
						getString(R.string.app_id)));

				onABModeListener
						.callback(AppsBuilderApplication.ABMode.RELEASE);
			}
		}
	}

	/**
	 * True only when the app JSON has a beacons array with at least one entry.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;
		if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
			JSONArray ibeacons = AppsBuilderApplication.getJsonApp(activity)
					.optJSONArray("beacons");
			if (ibeacons.length() > 0) {
				beacons = true;
			}
		}

		return beacons;
	}

	/**
	 * Fetches the MessageBar instance for the activity and initializes it again with the given
	 * alert flag on every call.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean alert) {
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, alert);
		return mMessageBar;
	}

	/***
	 * Google Play Services
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		// The static field is returned after the setup call, so the result is non-null only if
		// that setup assigned mLocationClient.
		if (mLocationClient == null) {
			new AppsBuilderExtra().setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

	/***
	 * Stores whether the app runs in demo mode.
	 */
	private void setAppDemo(boolean isDemo) {
		demo = isDemo;
	}

	public static boolean isDemoApp() {
		return demo;
	}

	/***
	 * Returns the shared image request queue, cached under the app's cache path.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		// The path_cache resource is used as a format string filled with the app_id resource, and
		// images go in an images subfolder. For example, a format "/c/%s" with app id 7 gives
		// "/c/7/images". The queue is created once, so later activities reuse the first one.
		if (requestImgQueue == null) {
			String cachePath = String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id));
			requestImgQueue = Volley.newRequestQueue(activity, cachePath + "/images");
		}
		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest request) {
		getRequestImgQueue(activity).add(request);
	}

	/***
	 * Returns the general image loader, creating it on first use.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		// The loader and its memory cache are built on the shared image queue the first time any
		// activity asks for them.
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity),
					mImageCache);
		}
		return mImageLoader;
	}

	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean landscape) {
		noLandscape = landscape;
	}

	private void setGpsEnabled(Boolean gps) {
		gpsEnabled = gps;
	}

	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Each put is committed at once on the same editor, so the two flags are written
	 * synchronously, one after the other.
	 */
	public void setButtonLogout(Context context, boolean enabled,
			boolean homeLogout) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Defaults to false when nothing has been stored yet.
		boolean logout = settings.getBoolean("auth_buttonMenuLogout", false);
		return logout;
	}

	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		boolean logoutHome = settings.getBoolean("auth_buttonMenuLogoutHome",
				false);
		return logoutHome;
	}

	public void enableBluetoothNotification(Context context,
			boolean enabledNotification) {
		// Written synchronously with commit, so a read right after this call already sees the new
		// value.
		SharedPreferences storage = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		storage.edit()
				.putBoolean("enabled_bluetooth_notification", enabledNotification)
				.commit();
	}

	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences storage = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Defaults to false when nothing is stored; init writes true on every non-push start.
		return storage.getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean fixedMenu) {
		isLayoutFixedMenu = fixedMenu;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean tab) {
		isLayoutTab = tab;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean tab) {
		isLayoutTabSlide = tab;
	}

	/**
	 * Stores the three values as a single JSON string under "urbanairship". When all three are
	 * null, the key is removed first and then an object without those keys is stored, because put
	 * with a null value drops the key. registerToExternalPushService then finds no gcm_sender and
	 * skips the service.
	 */
	public static void setUrbanairshipInfo(Context context, String gcmSender,
			String appKey, String appSecret) {
		SharedPreferences storage = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor commit = storage.edit();

		if (gcmSender == null && appKey == null && appSecret == null) {
			commit.remove("urbanairship").commit();
		}

		JSONObject push = new JSONObject();
		try {
			push.put("gcm_sender", gcmSender);
			push.put("app_key", appKey);
			push.put("app_secret", appSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		commit.putString("urbanairship", push.toString()).commit();
	}

	/**
	 * A missing entry parses as an empty object, while unparseable stored text yields null.
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences storage = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject push;
		try {
			push = new JSONObject(storage.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			push = null;
		}
		return push;
	}

	/**
	 * Both null removes the entry, so the next registerToExternalPushService switches Parse off.
	 * If only applicationId is null, put drops that key, and Parse is likewise switched off.
	 */
	public static void setParseInfo(Context context, String applicationId,
			String clientKey) {
		SharedPreferences storage = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor commit = storage.edit();
		if (applicationId == null && clientKey == null) {
			commit.remove("parse").commit();
		} else {
			JSONObject push = new JSONObject();
			try {
				push.put("application_id", applicationId);
				push.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			commit.putString("parse", push.toString()).commit();
		}
	}

	/**
	 * A missing or unparseable entry yields an empty object rather than null.
	 */
	public JSONObject getParseInfo(Context context) {
		SharedPreferences storage = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject push;
		try {
			push = new JSONObject(storage.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			push = new JSONObject();
		}
		return push;
	}

	/**
	 * Records the current time, in milliseconds since the epoch, as the moment of the last
	 * authentication.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns -1 when no authentication time has been recorded.
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Reads and clears the flag in one call: the first call ever returns true and writes false,
	 * and every later call returns false. A second call during the same start therefore also
	 * returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean first_start = settings.getBoolean("first_start", true);
		if (first_start) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return first_start;
	}

	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// APPSBUILDERID
		settings.edit().putString("appsbuilderid", abId).commit();
	}

	/**
	 * Returns an empty string when no id has been stored; registerToExternalPushService sends this
	 * value to Parse.
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// APPSBUILDERID
		String appsbuilderid = settings.getString("appsbuilderid", "");
		return appsbuilderid;
	}

	/**
	 * Only the static id is changed; getAppId returns it from then on as long as it is non-zero.
	 */
	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}

	/**
	 * A null or empty argument falls back to the baseurl resource. The chosen URL is also stored
	 * under "server", where a later getServer in demo mode can find it.
	 */
	public void setServer(Activity activity, String server) {
		if (server == null || TextUtils.isEmpty(server)) {
			this.server = activity.getString(R.string.baseurl);
		} else {
			this.server = server;
		}

		SharedPreferences settings = getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// SERVER
		editor.putString("server", this.server).commit();
	}

	/**
	 * Outside demo mode the baseurl resource always wins and overwrites any server set earlier. In
	 * demo mode the field is kept, and it is loaded from preferences (default baseurl) only while
	 * it is still null.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			this.server = getString(R.string.baseurl);
		} else if (this.server == null) {
			SharedPreferences settings = getSharedPreferences(
					AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			this.server = settings.getString("server", getString(R.string.baseurl));
		}
		return this.server;
	}

	/**
	 * Parses the app_id resource lazily. Because 0 means unset, an id that really is 0 is parsed
	 * again on every call.
	 */
	public static int getAppId(Context context) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		return APP_ID;
	}

	/**
	 * Stores a feed under the current time in milliseconds as its key and returns that key, so
	 * another screen can fetch it with getFeed. Two calls in the same millisecond share a key, and
	 * the second overwrites the first.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String time = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(time, feeds.toString()).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return time;
	}

	/**
	 * One-shot: the entry is read and then removed. An unknown key reads as an empty string that
	 * fails to parse, and the feed returned by the previous call, or null, comes back instead.
	 */
	public JSONObject getFeed(Activity activity, String time) {
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString(time, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove(time).commit();
		try {
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return this.feeds;
	}

	/**
	 * A null argument is ignored. Otherwise the static copy is replaced and persisted under
	 * "json".
	 */
	public static void setJsonApp(Context context, JSONObject infos) {
		if (infos != null) {
			jsonApp = infos;
			SharedPreferences settings = context.getSharedPreferences(
					AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", infos.toString()).commit();
		}

	}

	/**
	 * Loads only while the static copy is null: preferences come first, then the cache file when
	 * nothing is stored there. A parse failure leaves the copy null. When getAppId resolves to a
	 * non-zero id, the loaded JSON is written back to preferences.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			// prepare Infos from preferences.
			String sInfos;
			SharedPreferences settings = context.getSharedPreferences(
					AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			sInfos = settings.getString("json", "");
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (AppsBuilderApplication.getAppId(context) != 0) {
				AppsBuilderApplication.setJsonApp(context, jsonApp);
			}

		}
		return jsonApp;
	}

	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = this.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	public boolean getFacebookAuthenticate() {
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(
				"facebookAuth", false);
	}

	public void setMailingListRegistered(boolean isRegistered) {
		SharedPreferences settings = this.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", isRegistered).commit();
	}

	public boolean getMailingListRegistered() {
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(
				"mailing_list", false);
	}

	/**
	 * Single player for the whole app, created on first request.
	 */
	private MediaPlayer player;

	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	/**
	 * Returns SUCCESS only when the JSON has a categories array with at least one entry.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		ABResult result = ABResult.FAILED;
		if (json != null) {
			if (json.has("categories")) {
				if (json.optJSONArray("categories").length() > 0) {
					result = ABResult.SUCCESS;
				}
			}
		}
		return result;
	}

	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}

	/**
	 * Reads pageoption.auth from the page JSON. With no auth object, or when enable is false (a
	 * missing enable counts as true), the listener gets SUCCESS at once on the calling thread.
	 * Otherwise the app-auth check is posted to the UI thread and reports through the listener.
	 */
	public void checkAuthApp(final Activity activity, final View view,
			JSONObject sITutorial, final OnABAuthListener listener,
			final boolean isHome) {
		JSONObject jsonAuth = null;
		boolean enable = false;
		try {
			if (sITutorial != null && sITutorial.has("pageoption"))
				jsonAuth = sITutorial.optJSONObject("pageoption").optJSONObject(
						"auth");
			if (jsonAuth != null)
				enable = jsonAuth.optBoolean("enable", true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (jsonAuth == null || !enable)
			listener.onAuthListener(ABResult.SUCCESS);
		else {
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				};
			});
		}

	}

	/**
	 * A null activity drops the runnable silently, so no callback inside it runs.
	 */
	public static void prepareRunnableMainThread(Activity parent,
			Runnable runnable) {
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}

	/**
	 * Clears both logout-button flags when the app's pageoption object has no auth entry. With no
	 * pageoption object, nothing changes.
	 */
	public void checkForAuth(Activity activity) {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		try {
			JSONObject jsonPageoption = jsonApp.optJSONObject("pageoption");
			if (jsonPageoption != null) {
				if (!jsonPageoption.has("auth")) {
					setButtonLogout(activity, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sign-up dialog is shown only when the mailing list config is enabled and the user has
	 * neither registered nor declined before. Otherwise the job completes with SUCCESS at once.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if (mailingList != null
				&& mailingList.optBoolean("enable", false)
				&& !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString(
					"message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");

			// An invalid or empty email shows a retry message and leaves the dialog open without
			// calling back. A valid one marks the user registered, hides the login view, posts the
			// email and calls back only after the thanks message is tapped.
			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					EditText email = (EditText) activity.findViewById(R.id.email);
					String emailSet = email.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();
					// check email address
					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}
					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if (cancel) {
						mMessageBar.show("Please insert a valid email.",
								"RETRY", -1, new MessageBar.OnMessageClickListener() {
									@Override
									public void onMessageClick() {

									}
								});

					} else {
						// The flag is set before the request is sent, so the prompt will not
						// appear again even if the upload fails.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(
								View.GONE);
						HashMap<String, String> arg = new HashMap<String, String>();
						String sUrl = getServer()
								+ activity.getString(R.string.mailing_list_register);
						arg.put("email", emailSet);
						// No callback is passed, so the request's outcome is not awaited or
						// checked.
						Utilities.getRemoteFile(activity, sUrl, arg, null, false);

						mMessageBar.show(mailingListMessageThanks, "OK", -1,
								new MessageBar.OnMessageClickListener() {
									@Override
									public void onMessageClick() {
										callback.callback(ABResult.SUCCESS);
									}
								});
					}

				}
			};

			final Runnable noClick = new Runnable() {
				public void run() {
					// Declining also sets the registered flag, so the prompt is not shown again.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				};
			};

			// The dialog is built on the UI thread, and the email field is cleared and shown each
			// time before the yes and no actions are attached.
			prepareRunnableMainThread(activity,
					new Runnable() {
						public void run() {
							View view = Utilities
									.inflateLoginView(activity);
							Utilities.prepareDialogStyle(activity, view);
							TextView textView = (TextView) view
									.findViewById(R.id.message);
							EditText email = (EditText) view.findViewById(R.id.email);
							textView.setText(mailingListMessage);
							email.setHint("email@");
							email.setText("");
							email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							email.setVisibility(View.VISIBLE);
							Utilities.prepareRunnableAuth(activity, view,
									yesClick, noClick, false);
						}
					});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	/**
	 * Fetches the promo message for this app id. An empty message, or any error while parsing or
	 * showing it, still completes with SUCCESS, so the startup chain goes on. A non-empty message
	 * is shown as HTML in an overlay, and the listener fires when OK is tapped.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId(activity));
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					JSONObject json = new JSONObject(response._result);
					final String content = json.optString("message");
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) activity
								.findViewById(android.R.id.content);
						// Posting to the content view makes the inflation run on the UI thread.
						container.post(new Runnable() {
							@Override
							public void run() {
								// Inflating with the content view as parent attaches the overlay
								// and returns that parent, so the overlay container is then looked
								// up inside it.
								final View mContainer = activity
										.getLayoutInflater()
										.inflate(R.layout.promopopup, container)
										.findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer
										.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer
										.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// INVISIBLE hides the overlay but leaves it attached to
										// the content view.
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// The server is used as the base URL, so relative links in the
								// HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(),
										content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	/**
	 * Each index in position selects a category at one level. Every index except the last descends
	 * into that category's child array, and the last category gets childCategories as its new
	 * child array, replacing any old one. For example, [2,0] sets categories[2].child[0].child.
	 * Only the in-memory JSON changes; nothing is persisted here, and a null or empty list does
	 * nothing.
	 */
	public void addContentToTree(Activity activity,
			ArrayList<Integer> position, JSONArray childCategories) {
		if (position != null && position.size() != 0) {
			try {
				JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				for (i = 0; i < position.size() - 1; i++) {
					categories = categories
							.getJSONObject(position.get(i)).getJSONArray("child");
				}
				// After the loop, i equals position.size() - 1, so this uses the last index.
				categories.getJSONObject(position.get(i)).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Performs the same walk as addContentToTree but only reads. Null or empty positions return
	 * the whole app JSON, and [1,3] returns categories[1].child[3]. A bad index or a missing child
	 * array returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		if (positions != null && positions.size() != 0) {
			try {
				try {
					JSONArray categories = json.getJSONArray("categories");
					int i = 0;
					for (i = 0; i < positions.size() - 1; i++) {
						categories = categories.getJSONObject(
								positions.get(i)).getJSONArray("child");
					}
					json = categories.getJSONObject(positions.get(i));
				} catch (NullPointerException ex) {
					ex.printStackTrace();
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
		}

		return json;
	}

	// ///// COMMUNITY

	public void facebookLoginClicked(Activity activity, String appId,
			Bundle savedInstanceState, OnABAuthListener callback) {

		// Saved for facebookView, which runs later from the session callback.
		this.activity = activity;
		this.authCallback = callback;
		Session session = null;
		if (session == null) {
			// A saved bundle restores the previous session; otherwise a new one is built for the
			// given app id. A session that already holds a cached token is opened for read
			// straight away.
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this,savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(appId).build();
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}
		// A session that was never opened or has closed is opened only when the network is up.
		// Without a network, only a message is shown and no auth callback fires.
		if (session.getState().equals(SessionState.CREATED)
				|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					this.facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					// Asks the SDK to open the active session and allows the login UI to appear.
					Session.openActiveSession(activity, true, this);
					this.facebookSessionStarted = true;
				}
			} else {
				AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
				app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}

	}

	/**
	 * Every Facebook session state change lands here and is handled by facebookView.
	 */
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * On an open session, the user is marked as Facebook-authenticated and the access token is
	 * sent to the facebook_register endpoint on a background thread. The returned user_profile is
	 * stored, and any error in that step is swallowed. A session that is not open produces no
	 * callback.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> map = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register),getAppId(activity));
					map.put("token", session.getAccessToken());
					
					Utilities.getRemoteFile(getApplicationContext(), url, map,
							new OnAsyncDownloadCompleteListener() {
								public void onAsyncDownloadComplete(DownloadData response) {
									String result = response._result;
									try {
										JSONObject json = new JSONObject(result);
										app.setUserProfile(getApplicationContext(), json.opt("user_profile").toString());
									} catch (Exception ex) {
									}
								};
							}, false);
				}
			}).start();
			
			// Runs right after the thread starts, so listeners cannot rely on the profile being
			// stored yet.
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (this.facebookSessionStarted && session.isClosed()) {
		} 
	}

	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		// Clears the token and the stored Facebook flag only when there is a session still open.
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}

	/* ***********************IBEACONS SERVICES*************** */
	public void beacons(Activity activity, final OnJobCompleteListener callback) {
		// Syncs the app's beacon list into the local database. Stored ids are read first, and then
		// each JSON beacon is updated if its id is already stored or added otherwise.
		if (hasBeacons(activity)) {
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());

			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// Runs before the list is applied; each beacon in the JSON then sets its own
				// enabled value through updateBeacon or addBeacon.
				dbHelper.disableAllBeacons();
				Cursor cursor = dbHelper.getAllBeacons();
				// Collects the stored ids so that the loop below can choose between update and
				// add.
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				for (int x = 0; x < ibeacons.length(); x++) {
					final JSONObject ibeacon = ibeacons.optJSONObject(x);
					if (ids.contains(ibeacon.optInt("id"))) {
						// update
						dbHelper.updateBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					} else {
						// add
						dbHelper.addBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					}
				}
				// The database is closed before the bluetooth check, which receives only the
				// activity and the callback.
				dbHelper.close();
				// The job completes only when verifyBluetooth calls back; the success value is
				// ignored and SUCCESS is reported.
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					public void callback(boolean success) {
						callback.callback(ABResult.SUCCESS);
					};
				});
			}
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Stores the profile as raw text under "user_profile"; facebookView passes the server's
		// user_profile value here.
		settings.edit().putString("user_profile", profile).commit();
	}

	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String profile = settings.getString("user_profile", "");
		return profile;
	}

	/**
	 * A stored profile counts as present only when it is longer than 3 characters, so "" and "{}"
	 * both count as none.
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		return profile.length() > 3;
	}

}
