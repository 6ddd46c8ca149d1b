package com.elvevo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvevo.AppsBuilderApplication.ABResult;
import com.elvevo.AppsBuilderApplication.DownloadData;
import com.elvevo.AppsBuilderApplication.OnABAuthListener;
import com.elvevo.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.elvevo.Other.MessageBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class Utilities {

	/**
	 * Prefix of the preference keys that hold push ids. registerDevice sends each such key, minus
	 * the prefix, as a form field; for example, service_parse is sent as parse.
	 */
	private static final String SERVICE = "service_";

	/** A queue of file downloads, handed to OnAsyncDownloadQueueCompleteListener. */
	public static class FileRequestQueue {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The string resource is a format with one slot for the app id; the result is appended to the
	 * server address.
	 */
	private static String url(Activity activity, int path) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		return app.getServer() + String.format(activity.getString(path),
				AppsBuilderApplication.getAppId(activity));
	}

	/** Keeps the id that a push service gave this device, sent with registerDevice. */
	public static void setServiceEvent(Context context, String service, String id) {
		// commit writes synchronously, so the id is stored before any registerDevice that follows.
		preferences(context).edit().putString(SERVICE + service, id).commit();
	}

	/** Registers the device and its push ids, and keeps the appsbuilderid the server answers. */
	public static void registerDevice(final Activity activity) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		// Every prefixed value is sent as text, whatever type it was stored as.
		for (Map.Entry<String, ?> entry : preferences(activity).getAll().entrySet()) {
			if (entry.getKey().startsWith(SERVICE)) {
				args.put(entry.getKey().substring(SERVICE.length()), String.valueOf(entry.getValue()));
			}
		}
		// Runs in the background, so the id is kept some time after this method returns.
		getRemoteFile(activity, url(activity, R.string.device_register), args,
				new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(DownloadData response) {
						try {
							// A body that is null, not JSON, or lacks appsbuilderid only prints
							// the trace; the kept id stays as it was.
							AppsBuilderApplication.setAppsBuilderId(activity,
									new JSONObject(response._result).getString("appsbuilderid"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, false);
	}

	private static String read(InputStream in) {
		// \A matches only at the start of input, so the single token is the whole stream; an empty
		// stream gives "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	/** The app JSON that ships with the app, or "" when it can't be read. */
	public static String getCacheJsonFile(Context context) {
		try {
			// Read from the assets on every call; nothing is cached here.
			return read(context.getAssets().open("app.json"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * GETs the url, or POSTs the args as a form when there are any. The listener gets the body,
	 * or null when the request fails. Runs in the background unless sync is true.
	 */
	public static void getRemoteFile(Context context, final String url,
			final HashMap<String, String> args, final OnAsyncDownloadCompleteListener listener,
			boolean sync) {
		Runnable request = new Runnable() {
			public void run() {
				DownloadData data = new DownloadData();
				// _args is filled before the request, so a listener still sees what was sent when
				// the request fails.
				data._args = new Bundle();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (args != null) {
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> arg : args.entrySet()) {
							data._args.putString(arg.getKey(), arg.getValue());
							form.append(form.length() == 0 ? "" : "&")
									.append(URLEncoder.encode(arg.getKey(), "UTF-8")).append('=')
									.append(URLEncoder.encode(String.valueOf(arg.getValue()), "UTF-8"));
						}
						// setDoOutput makes HttpURLConnection send a POST; with null args the
						// request stays a GET.
						connection.setDoOutput(true);
						connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
					}
					data._result = read(connection.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The listener is called even after a failure, with _result left null, and runs on
				// the thread that made the request.
				if (listener != null) {
					listener.onAsyncDownloadComplete(data);
				}
			}
		};
		if (sync) {
			// With sync the calling thread blocks until the listener has run.
			request.run();
		} else {
			new Thread(request).start();
		}
	}

	public static boolean isNetworkAvailable(Activity activity) {
		NetworkInfo info = ((ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A network that exists but is not connected counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// Without a focused view there is no window token to pass.
		if (view != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** The activity's login form, added hidden over its content when it has none. */
	public static View inflateLoginView(Activity activity) {
		View login = activity.findViewById(R.id.login);
		// Inflating into the content view adds the form once; later calls find it by id.
		if (login == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			activity.getLayoutInflater().inflate(R.layout.login, content);
			login = content.findViewById(R.id.login);
		}
		return login;
	}

	/** Shows the form as a dialog in front of the page, taking the touches. */
	public static void prepareDialogStyle(Activity activity, View view) {
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	/** Yes runs yes; no hides the form and runs no, and on the home page closes the activity. */
	public static void prepareRunnableAuth(final Activity activity, final View view,
			final Runnable yes, final Runnable no, final boolean isHome) {
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yes.run();
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The form is hidden before no runs, and finish comes last, after no and any
				// listener it calls.
				view.setVisibility(View.GONE);
				no.run();
				if (isHome) {
					activity.finish();
				}
			}
		});
	}

	private static void endAuth(View loginView, OnABAuthListener listener, ABResult result) {
		((ViewGroup) loginView.getParent()).removeView(loginView);
		listener.onAuthListener(result);
	}

	/**
	 * Asks for the email and password of the app's users unless a login is recorded, and checks
	 * them with the server.
	 */
	public static void checkForAppAuth(final Activity activity, final View loginView,
			final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no login is recorded; any other value skips the form and succeeds at once.
		if (app.getTimeoutAuthentication(activity) != -1) {
			endAuth(loginView, listener, ABResult.SUCCESS);
			return;
		}
		final EditText email = (EditText) loginView.findViewById(R.id.email);
		final EditText password = (EditText) loginView.findViewById(R.id.password);
		email.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		((TextView) loginView.findViewById(R.id.message)).setText(AppsBuilderApplication
				.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth")
				.optString("message"));
		prepareDialogStyle(activity, loginView);
		prepareRunnableAuth(activity, loginView, new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("email", email.getText().toString());
				args.put("password", password.getText().toString());
				// Empty fields stop here with a message. The form stays open and nothing is sent.
				if (TextUtils.isEmpty(args.get("email")) || TextUtils.isEmpty(args.get("password"))) {
					app.getAbMessageBar(activity, true).show("Please insert email and password.",
							"OK", -1, null);
					return;
				}
				getRemoteFile(activity, url(activity, R.string.auth_login), args,
						new OnAsyncDownloadCompleteListener() {
							public void onAsyncDownloadComplete(final DownloadData response) {
								// The response arrives on the download thread, so views are
								// changed on the UI thread.
								activity.runOnUiThread(new Runnable() {
									public void run() {
										boolean success = false;
										try {
											// A null or non-JSON body counts as a failed login, as
											// does a success field that is missing or false.
											success = new JSONObject(response._result)
													.optBoolean("success");
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (success) {
											// The login is recorded before endAuth, so the next
											// check skips the form.
											app.setTimeoutAuthentication(activity);
											app.setButtonLogout(activity, true, isHome);
											endAuth(loginView, listener, ABResult.SUCCESS);
										} else {
											// The form stays open for another try.
											app.getAbMessageBar(activity, true).show(
													"Wrong email or password.", "OK", -1, null);
										}
									}
								});
							}
						}, false);
			}
		}, new Runnable() {
			public void run() {
				// Cancel reports FAILED to the listener; on the home page the activity finishes
				// only after this returns.
				endAuth(loginView, listener, ABResult.FAILED);
			}
		}, isHome);
	}

	/** Tells the server, then forgets the login and the logout buttons. */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		// The request runs in the background, so the local login is dropped without waiting for
		// the server's answer.
		getRemoteFile(activity, url(activity, R.string.auth_logout), args, callback, false);
		preferences(activity).edit().remove("auth_timeout").commit();
		((AppsBuilderApplication) activity.getApplication()).setButtonLogout(activity, false, false);
	}

	/** The app JSON's mailing_list object, or null. */
	public static JSONObject getMailingListEnabled(Activity activity) {
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	/**
	 * True when Bluetooth is on. Else false: at once, or after a tap on the message bar that says
	 * so while the Bluetooth notice is enabled.
	 */
	public static void verifyBluetooth(Activity activity,
			final AppsBuilderApplication.OnSuccessListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device with no Bluetooth gives a null adapter and is treated as off.
		if (adapter != null && adapter.isEnabled()) {
			listener.callback(true);
		} else if (app.isEnabledBluetoothNotification(activity)) {
			// Here the listener waits for the tap; until the bar is tapped it is not called.
			app.getAbMessageBar(activity, true).show("Bluetooth is off.", "OK", -1,
					new MessageBar.OnMessageClickListener() {
						public void onMessageClick() {
							listener.callback(false);
						}
					});
		} else {
			listener.callback(false);
		}
	}
}
