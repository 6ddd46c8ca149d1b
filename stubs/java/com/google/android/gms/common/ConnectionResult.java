/* Stand-in for Google Play Services' ConnectionResult (Play Services is not served). */
package com.google.android.gms.common;

/**
 * Has no members, unlike Play Services' ConnectionResult, which carries an error code.
 */
public class ConnectionResult {
}
