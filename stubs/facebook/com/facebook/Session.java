// Stand-in for the Facebook SDK's Session. The sign-in is not rebuilt: opening a session or asking
// for permissions leaves it waiting, and the result that the host passes on to onActivityResult
// decides: RESULT_OK opens it (with a new token, cached in the app's preferences) or adds the
// permissions, RESULT_CANCELED cancels, any other code is a refusal. A session made while a token is
// cached opens at once. Each change of state goes to the StatusCallback of the open request. As in
// the SDK, a read request refuses publish permissions, and only an open session takes new ones.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		// There is no login screen here to choose or to tell the audience.
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	private static final String TOKEN = "access_token";
	private static Session activeSession;

	private final SharedPreferences tokenCache;
	private final List<String> permissions = new ArrayList<String>();
	private String accessToken;
	private SessionState state;
	private StatusCallback callback;
	private List<String> pendingPermissions;

	public Session(Context context) {
		tokenCache = context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
		accessToken = tokenCache.getString(TOKEN, null);
		state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	// Reads the cached token as a new session does; the Bundle holds nothing more here.
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
			Bundle bundle) {
		Session session = new Session(context);
		session.callback = callback;
		return session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		for (String permission : openRequest.permissions) {
			if (permission.startsWith("publish") || permission.startsWith("manage")) {
				throw new FacebookException("a read request can't ask for " + permission);
			}
		}
		callback = openRequest.callback;
		if (accessToken != null) {
			permissions.addAll(openRequest.permissions);
			setState(SessionState.OPENED, null);
		} else {
			pendingPermissions = openRequest.permissions;
			setState(SessionState.OPENING, null);
		}
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		requestNewPublishPermissions(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("the session is not open");
		}
		pendingPermissions = request.permissions;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (pendingPermissions == null) {
			return false;
		}
		List<String> asked = pendingPermissions;
		pendingPermissions = null;
		FacebookException error = resultCode == Activity.RESULT_OK ? null
				: resultCode == Activity.RESULT_CANCELED ? new FacebookOperationCanceledException("login cancelled")
				: new FacebookAuthorizationException("login refused, result code " + resultCode);
		if (error == null) {
			permissions.addAll(asked);
		}
		if (state != SessionState.OPENING) {
			setState(error == null ? SessionState.OPENED_TOKEN_UPDATED : state, error);
		} else if (error == null) {
			accessToken = UUID.randomUUID().toString();
			tokenCache.edit().putString(TOKEN, accessToken).apply();
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, error);
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		tokenCache.edit().remove(TOKEN).apply();
		accessToken = null;
		close();
	}

	public void close() {
		if (!isClosed()) {
			setState(SessionState.CLOSED, null);
		}
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public String getAccessToken() {
		return accessToken;
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		if (callback != null) {
			callback.call(this, newState, exception);
		}
	}
}
