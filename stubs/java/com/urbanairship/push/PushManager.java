/* Stand-in for Urban Airship's PushManager (its push SDK is not served). */
package com.urbanairship.push;

public class PushManager {

	private boolean userNotificationsEnabled;

	/**
	 * Only stores the flag; Urban Airship also updates the push registration.
	 */
	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}

	public boolean getUserNotificationsEnabled() {
		return userNotificationsEnabled;
	}
}
