/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here): opening signs in
 * at once with a token that it makes; closing clears it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;
	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback callback;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/** No session is ever saved into a Bundle, so there is none to restore. */
	public static Session restoreSession(Context context, Object cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * allowLoginUI is ignored here and a session always opens; in the Facebook SDK, false opens
	 * one only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Builder(activity).build();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Opens at once with a made-up token and calls back synchronously; the Facebook SDK opens
	 * through a login flow and calls back later.
	 */
	public void openForRead(OpenRequest request) {
		callback = request.callback;
		accessToken = applicationId + "-" + UUID.randomUUID();
		changeState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		changeState(SessionState.CLOSED);
	}

	private void changeState(SessionState newState) {
		state = newState;
		if (callback != null) {
			callback.call(this, state, null);
		}
	}
}
