package com.pelnera.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnera.facebook.SNSInterface;
import com.pelnera.facebook.SNSManager;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.GaiaUnityCF;
import com.pelnera.gaia.GaiaUnity_GooglePlay;
import com.pelnera.gaia.Hesperia;
import com.pelnera.gaia.ServiceProvider;
import com.pelnera.gaia.server.GaiaServer;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: does Unity's part and a game's part against the stand-ins, under Robolectric, and
 * prints what comes back. Run it with: mvn -q test -Dtest=GaiaExample
 */
@RunWith(RobolectricTestRunner.class)
public class GaiaExample {

	@Test
	public void run() throws Exception {
		// the Gaia server stand-in, with one save, and the network reaching it
		GaiaServer server = new GaiaServer("stubs/gaia-server/saves.txt");
		Gaia.SERVER_URL = server.getUrl();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// Unity's part: the stand-in UnityPlayer prints what reaches UIManager
		GaiaUnity_GooglePlay.doInit(activity, 5);
		GaiaUnity_GooglePlay.getItems();
		GaiaUnity_GooglePlay.purchaseItem("sword");

		// a game's part: its player's save, down then up
		ServiceProvider janus = Gaia.getInstance().get_service(Gaia.JANUS_SERVICE);
		janus.request_for(7, "player-1", GaiaUnityCF.GAIA_APPID);
		String sessionKey = janus.request_for(8, "player-1", GaiaUnityCF.GAIA_APPID);
		ServiceProvider hesperia = Gaia.getInstance().get_service(Gaia.HESPERIA_SERVICE);
		System.out.println("sync down: " + hesperia.request_for(Hesperia.REQUEST_SYNC_DOWN,
				"player-1", sessionKey, GaiaUnityCF.GAIA_APPID, "0", "player-1-key", "en"));
		System.out.println("sync up: " + hesperia.request_for(Hesperia.REQUEST_SYNC_UP,
				"player-1", sessionKey, GaiaUnityCF.GAIA_APPID, "level=4;coins=90", "player-1-key", "en"));

		// Facebook, with a game that prints each callback
		SNSInterface game = (SNSInterface) Proxy.newProxyInstance(SNSInterface.class.getClassLoader(),
				new Class<?>[] { SNSInterface.class }, (proxy, method, args) -> {
					if (method.getName().equals("getActivity")) {
						return activity;
					}
					System.out.println("SNSInterface." + method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				});
		SNSManager sns = SNSManager.getInstance();
		sns.openSession(SNSManager.SessionType.SNS_FACEBOOK, game);
		sns.onActivityResult(0, Activity.RESULT_OK, null); // the person logged in
		sns.listFriends();
		sns.sendRequestDialog("AVkTok1,AVkTok2", "Come and play");
		ShadowDialog.getLatestDialog().dismiss(); // the person pressed send
		sns.logout();
	}
}
