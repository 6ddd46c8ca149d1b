package com.elvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppTestCase {

	@Test
	public void pushLaunchShowsTheNotificationText() {
		Intent intent = new Intent(app, AppsBuilderMain.class)
				.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertEquals("Sale today", barText(main));
	}

	@Test
	public void releaseLaunchRunsTheStartupChainToThePromoPopup() throws Exception {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		await(() -> main.findViewById(R.id.promopopupContainer) != null);
		View popup = main.findViewById(R.id.promopopupContainer);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertTrue(shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Welcome"));
		popup.findViewById(R.id.mbButton).performClick();
		assertEquals(View.INVISIBLE, popup.getVisibility());
	}
}
