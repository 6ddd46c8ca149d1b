package com.parse;

/** Lets tests start Parse again: Robolectric makes the Application, and so initializes Parse, for every test. */
public class ParseTestHelper {

	public static void reset() {
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}

	/**
	 * The id from the Parse start the Application made for this test.
	 */
	public static String applicationId() {
		return ParsePlugins.get().applicationId();
	}
}
