/*
 * Before each test, points Gaia.SERVER_URL and the HTTP proxy at one shared GaiaServer, builds a
 * new Activity, starts Gaia on it and marks the device online. Subclasses switch connectivity with
 * setOnline and get a session key from sessionKey.
 */
package com.pelnera.gaia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnera.gaia.server.GaiaServer;

import java.io.IOException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Points Gaia at the server stand-in, online through it, and starts Gaia on a new Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GaiaTestBase
{
	protected GaiaServer server;
	protected Activity activity;

	@Before
	public void startGaia() throws IOException
	{
		server = GaiaServer.shared();
		// Must be set before any service class builds its static URL from it.
		Gaia.SERVER_URL = server.getUrl();
		// The proxy properties send plain HTTP requests to the server's port, whatever host the
		// URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Gaia.initInstance(activity);
		setOnline(true);
	}

	protected void setOnline(boolean p_online)
	{
		// A null active network is how the device reports that it is offline.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(p_online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}

	protected String sessionKey(String p_user, String p_app_id)
	{
		ServiceProvider janus = Gaia.getInstance().get_service(Gaia.JANUS_SERVICE);
		// The account is created first; only the second request returns the key.
		janus.request_for(Janus.REQUEST_ACCOUNT_CREATE, p_user, p_app_id);
		return janus.request_for(Janus.REQUEST_SESSION_KEY, p_user, p_app_id);
	}
}
