/* Stand-in for Urban Airship's UAirship (its push SDK is not served): keeps what it is given. */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

	private static UAirship shared;
	private final AirshipConfigOptions options;
	private final PushManager pushManager = new PushManager();

	private UAirship(AirshipConfigOptions options) {
		this.options = options;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(options);
	}

	/** The airship that took off, or null. */
	public static UAirship shared() {
		return shared;
	}

	public AirshipConfigOptions getAirshipConfigOptions() {
		return options;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
