/*
 * Connects a Play Services LocationClient and keeps it in the static
 * AppsBuilderApplication.mLocationClient, which other code reads directly.
 * initUserLocationRetrieve does this only when the application reports GPS enabled, while
 * setUserLocationRetrieve skips that check and overwrites any stored client. The same object is
 * the connection and the failure callback, and its three callbacks only log, so a failed
 * connection leaves the stored client in place, unconnected.
 */
package com.elvevo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * Sets up user location retrieval through Google Play Services.
 */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = AppsBuilderExtra.class.getSimpleName();

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
		AppsBuilderApplication.mLocationClient.connect();
	}

	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "location client connected");
	}

	public void onDisconnected() {
		Log.i(TAG, "location client disconnected");
	}

	public void onConnectionFailed(ConnectionResult result) {
		Log.w(TAG, "location client connection failed");
	}
}
