/*
 * Base class for the Robolectric tests. One AppServer per test class, loaded from a properties
 * file, receives the app's requests. After each test, reset clears the static state that would
 * otherwise carry into the next test. Subclasses build plain activities with activity, wait on
 * background work with await, and read or tap the message bar with barText and click.
 */
package com.elvevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseTestHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/** Runs the app under Robolectric beside the server stand-in, and resets what outlives a test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static AppServer server;
	protected final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AppServer("stubs/server/data.properties");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void reset() throws Exception {
		ParseTestHelper.reset();
		// jsonApp is private and static, hence the reflection; clearing it keeps JSON set by one
		// test from reaching the next.
		Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		jsonApp.setAccessible(true);
		jsonApp.set(null, null);
		AppsBuilderApplication.mLocationClient = null;
		app.setAppId(null, 0);
	}

	protected static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper until the condition holds, for 5 s at most. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// Runs up to 100 rounds of 50 ms. The sleep lets background threads finish, and idleFor
		// runs what they posted to the main looper. After about 5 s in all the assertion fails.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(condition.call());
	}

	protected static String barText(Activity activity) {
		View bar = activity.findViewById(R.id.mbContainer);
		// Returns null when the bar is hidden, so a bar that was tapped away can be told apart
		// from an empty message.
		return bar.getVisibility() == View.VISIBLE ? ((TextView) bar.findViewById(R.id.mbMessage)).getText().toString() : null;
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}
}
