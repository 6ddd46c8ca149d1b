/*
 * Robolectric tests that drive the app's sign-in, mailing-list, Facebook and message-bar flows on
 * a live activity by typing into and clicking its views, then check the ABResult values each flow
 * reports through a callback. Every flow feeds the shared results list, which several steps wait
 * on with await before asserting, so it is a thread-safe list. Steps that need a server reply are
 * awaited; checks made in the form itself are asserted at once.
 */
package com.elvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.elvevo.AppsBuilderApplication.ABResult;
import com.elvevo.Other.MessageBar;
import com.facebook.Session;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class UserTest extends AppTestCase {

	/**
	 * Filled by the results::add callbacks and read by await conditions, which may run on
	 * different threads.
	 */
	private final List<ABResult> results = new CopyOnWriteArrayList<>();

	/**
	 * Sets the text directly, without key events; the view with this id must be a TextView or the
	 * cast throws.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * The config is stored before the call so that getJsonApp returns it; the freshly inflated
	 * login view goes into the new activity, which is returned so tests can find the form's views.
	 */
	private Activity checkAuthApp(String json, boolean isHome) throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject(json));
		Activity activity = activity();
		app.checkAuthApp(activity, Utilities.inflateLoginView(activity), AppsBuilderApplication.getJsonApp(app), results::add, isHome);
		return activity;
	}

	@Test
	public void appLoginChecksTheFormWithTheServerAndLogoutForgetsIt() throws Exception {
		// org.json accepts single-quoted strings, which keeps these configs readable inside Java
		// strings.
		Activity activity = checkAuthApp("{'pageoption':{'auth':{'message':'Members only'}}}", false);
		assertEquals("Members only", ((TextView) activity.findViewById(R.id.message)).getText().toString());

		// With both fields empty the form is rejected at once, so no await is needed.
		click(activity, R.id.yes);
		assertEquals("Please insert email and password.", barText(activity));
		type(activity, R.id.email, "anna@example.com");
		type(activity, R.id.password, "wrong");
		click(activity, R.id.yes);
		// Whether a password is wrong is only known from the server's reply, hence the await.
		await(() -> "Wrong email or password.".equals(barText(activity)));
		// The server's data must hold this email with the password secret for the next click to
		// succeed.
		type(activity, R.id.password, "secret");
		click(activity, R.id.yes);
		await(() -> !results.isEmpty());
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertNull(activity.findViewById(R.id.login));
		assertNotEquals(-1, app.getTimeoutAuthentication(app));
		assertTrue(app.getButtonLogoutEnabled(app));

		// Once signed in, a second check reports straight away without showing the form, so the
		// size is asserted without await.
		app.checkAuthApp(activity, Utilities.inflateLoginView(activity), AppsBuilderApplication.getJsonApp(app), results::add, false);
		assertEquals(2, results.size());

		List<String> answers = new CopyOnWriteArrayList<>();
		// The callback gets the server's raw JSON body in _result; logout then resets the timeout
		// to -1 and disables the logout button.
		app.logout(activity, response -> answers.add(response._result));
		await(() -> !answers.isEmpty());
		assertEquals("{\"success\":true}", answers.get(0));
		assertEquals(-1, app.getTimeoutAuthentication(app));
		assertFalse(app.getButtonLogoutEnabled(app));
	}

	@Test
	public void declinedHomeLoginFailsAndClosesTheActivity() throws Exception {
		// With isHome true, declining counts as FAILED and also finishes the activity.
		Activity activity = checkAuthApp("{'pageoption':{'auth':{'enable':true}}}", true);
		click(activity, R.id.no);
		assertEquals(Arrays.asList(ABResult.FAILED), results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mailingListPostsAValidEmailAndCountsADeclineAsRegistered() throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject(
				"{'mailing_list':{'enable':true,'message':'Join us','message_thx':'Thanks'}}"));
		Activity activity = activity();
		app.mailingList(activity, results::add);
		assertEquals("Join us", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		type(activity, R.id.email, "not an email");
		click(activity, R.id.yes);
		assertEquals("Please insert a valid email.", barText(activity));
		type(activity, R.id.email, "anna@example.com");
		click(activity, R.id.yes);
		// The thanks text from message_thx appears before the post reaches the server, which is
		// awaited next.
		assertEquals("Thanks", barText(activity));
		await(() -> server.received.containsKey("mailinglist"));
		assertEquals("anna@example.com", server.received.get("mailinglist").get(0).get("email"));
		click(activity, R.id.mbButton);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertTrue(app.getMailingListRegistered());

		// The flag is cleared so the prompt shows again; declining with no also reports a result
		// and still marks the list as registered.
		app.setMailingListRegistered(false);
		app.mailingList(activity, results::add);
		click(activity, R.id.no);
		assertEquals(2, results.size());
		assertTrue(app.getMailingListRegistered());
	}

	@Test
	public void facebookLoginStoresTheServersProfileAndLogoutClearsIt() throws Exception {
		Activity activity = activity();
		// The Session stub opens at once, so SUCCESS arrives synchronously, while the profile
		// comes later from the server, which echoes the token back.
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		await(() -> app.enabledUserProfile(app));
		assertTrue(app.getUserProfile(app).contains(Session.getActiveSession().getAccessToken()));
		assertTrue(app.getFacebookAuthenticate());

		app.onClickLogout(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
		// A second logout with no active session must not throw.
		Session.setActiveSession(null);
		app.onClickLogout(activity);

		// With no active network the flow stops with a bar message and reports nothing, so results
		// keeps its single entry.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		assertEquals("Check your internet connection", barText(activity));
		assertEquals(1, results.size());
	}

	@Test
	public void messageBarTapHidesItAndCallsTheListener() {
		Activity activity = activity();
		// false gives the plain bar; its colour is kept to compare with the alert style.
		app.getAbMessageBar(activity, false).show("Saved", "OK", -1, null);
		View bar = activity.findViewById(R.id.mbContainer);
		int plain = ((ColorDrawable) bar.getBackground()).getColor();
		click(activity, R.id.mbButton);
		assertEquals(View.GONE, bar.getVisibility());

		boolean[] tapped = { false };
		// true gives the alert style, which has another background colour and runs the listener
		// when tapped.
		MessageBar alert = app.getAbMessageBar(activity, true);
		alert.show("Failed", "RETRY", -1, () -> tapped[0] = true);
		assertNotEquals(plain, ((ColorDrawable) bar.getBackground()).getColor());
		click(activity, R.id.mbButton);
		assertTrue(tapped[0]);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
