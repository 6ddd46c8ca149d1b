/*
 * Stand-in for Google Play Services' LocationClient (Play Services is not served): connecting
 * always succeeds and calls back.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

	private final ConnectionCallbacks callbacks;
	private boolean connected;

	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
	}

	/**
	 * Calls onConnected at once; Play Services calls back later.
	 */
	public void connect() {
		connected = true;
		callbacks.onConnected(null);
	}

	public boolean isConnected() {
		return connected;
	}
}
