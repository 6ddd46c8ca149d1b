/*
 * Launches AppsBuilderMain, or calls application methods directly, and checks what startup does.
 * It covers the push launch, the startup chain up to the promo popup, device registration as the
 * server receives it, the location client, push library setup from stored info, and the promo
 * popup step alone.
 */
package com.elvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.elvevo.AppsBuilderApplication.ABResult;
import com.parse.ParseInstallation;
import com.parse.ParseTestHelper;
import com.urbanairship.UAirship;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppTestCase {

	@Test
	public void pushLaunchShowsTheNotificationText() {
		// The bar shows the extra's text, which AppsBuilderMain shows only in PUSH mode.
		Intent intent = new Intent(app, AppsBuilderMain.class)
				.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertEquals("Sale today", barText(main));
	}

	@Test
	public void releaseLaunchRunsTheStartupChainToThePromoPopup() throws Exception {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// The chain reaches promoPopup only after auth succeeds and mailingList calls next, with
		// background downloads in between, hence await.
		await(() -> main.findViewById(R.id.promopopupContainer) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.promopopupContainer).getVisibility());
	}

	@Test
	public void launchRegistersTheDeviceWithItsPushIdsAndKeepsTheAnsweredId() throws Exception {
		// Stored as service_parse; registerDevice strips the prefix and sends the id as the parse
		// form field.
		Utilities.setServiceEvent(app, "parse", "installation-1");
		Robolectric.buildActivity(AppsBuilderMain.class).setup();
		// The id becomes non-empty once the server's answer to the registration has been stored.
		await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		boolean sent = false;
		for (Map<String, String> form : server.received.get("device")) {
			sent |= "installation-1".equals(form.get("parse"));
		}
		assertTrue(sent);
	}

	@Test
	public void gpsOnConnectsALocationClient() {
		Robolectric.buildActivity(AppsBuilderMain.class).setup();
		// The launch stores a connected client in the static field; with the field cleared,
		// getGoogleServicesLocationClient still hands back a connected one.
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		AppsBuilderApplication.mLocationClient = null;
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(app).isConnected());
	}

	@Test
	public void onCreateRegistersToTheStoredPushServices() {
		// Nothing is registered before the stored info exists.
		assertEquals("", ParseTestHelper.applicationId());
		assertNull(UAirship.shared());

		AppsBuilderApplication.setAppsBuilderId(app, "ab-1");
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "ua-key", "ua-secret");
		ParseTestHelper.reset();
		// Running onCreate again picks up the stored ids and keys. Parse gets the application id,
		// the installation is tagged with the appsbuilderid, and its installation id is kept as
		// service_parse for registerDevice.
		app.onCreate();
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		assertEquals("parse-app", ParseTestHelper.applicationId());
		assertEquals(Arrays.asList("ab-1"), installation.getList("appsbuilderid"));
		assertEquals(installation.getInstallationId(), app.getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getString("service_parse", null));
		assertEquals("ua-key", UAirship.shared().getAirshipConfigOptions().developmentAppKey);
		assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
	}

	@Test
	public void promoPopupShowsTheServersMessageAndGoesOn() throws Exception {
		Activity activity = activity();
		List<ABResult> results = new CopyOnWriteArrayList<>();
		// The popup's web content holds the server's message. Its button hides the popup as
		// INVISIBLE and reports SUCCESS once.
		app.promoPopup(activity, results::add);
		await(() -> activity.findViewById(R.id.promopopupContainer) != null);
		View popup = activity.findViewById(R.id.promopopupContainer);
		assertTrue(shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Welcome"));
		popup.findViewById(R.id.mbButton).performClick();
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);

		Activity other = activity();
		// With app id 99 no popup is added, yet the listener is still called, so the chain goes
		// on.
		app.setAppId(other, 99);
		app.promoPopup(other, results::add);
		await(() -> results.size() == 2);
		assertNull(other.findViewById(R.id.promopopupContainer));
	}
}
