/* Stand-in for Urban Airship's AirshipConfigOptions (its push SDK is not served). */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction;
	public String[] additionalGCMSenderIds;

	/**
	 * Reads nothing; Urban Airship loads airshipconfig.properties from the assets.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
