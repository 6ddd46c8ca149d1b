/*
 * Starts the application and, unless it was launched in push mode, runs the startup steps on the
 * app JSON: an integrity check, the auth checks, then mailingList, promoPopup and beacons one
 * after another. app.init reports the launch mode, and PUSH only shows the notification's text on
 * the message bar. The chain moves on through the shared step counter each time a job calls next.
 * A failed integrity check or a failed auth stops startup before any job runs.
 */
package com.elvevo;

import android.app.Activity;
import android.os.Bundle;

import com.elvevo.AppsBuilderApplication.ABResult;
import com.elvevo.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * Launcher activity: starts the application and runs the startup chain on the app JSON.
 */
public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		void callback(AppsBuilderApplication.ABMode mode);
	}

	private AppsBuilderApplication app;
	/**
	 * Starts at 0, so the call made on auth success sets it to 1 and runs mailingList; calls after
	 * beacons (step 4 and on) do nothing.
	 */
	private int step = 0;

	/**
	 * Runs mailingList, promoPopup and beacons in turn, each on the UI thread once the one before
	 * has completed.
	 */
	private final OnJobCompleteListener next = new OnJobCompleteListener() {
		public void callback(ABResult result) {
			runOnUiThread(new Runnable() {
				public void run() {
					step++;
					if (step == 1) {
						app.mailingList(AppsBuilderMain.this, next);
					} else if (step == 2) {
						app.promoPopup(AppsBuilderMain.this, next);
					} else if (step == 3) {
						app.beacons(AppsBuilderMain.this, next);
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			public void callback(AppsBuilderApplication.ABMode mode) {
				if (mode == AppsBuilderApplication.ABMode.PUSH) {
					app.getAbMessageBar(AppsBuilderMain.this, false).show(
							getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT),
							"OK", -1, null);
				} else {
					startup(AppsBuilderApplication.getJsonApp(AppsBuilderMain.this));
				}
			}
		});
	}

	private void startup(JSONObject json) {
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("This app has no content.", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		app.checkAuthApp(this, Utilities.inflateLoginView(this), json,
				new AppsBuilderApplication.OnABAuthListener() {
					public void onAuthListener(ABResult result) {
						if (result == ABResult.SUCCESS) {
							next.callback(result);
						}
					}
				}, true);
	}
}
