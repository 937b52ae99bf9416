/*
 * Checks Gaia's setup and helpers on the activity that GaiaTestBase prepares. The tests cover
 * initInstance's argument check, how it chooses the app id, debug flag and server URL, service
 * lookup by name, the device UDID, the progress dialog, and WebQuery's failure answer.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.pelnera.gaia.internals.WebQuery;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GaiaTest extends GaiaTestBase
{
	@Test
	public void initInstanceTakesTheActivityTheAppIdTheServerAndTheManifestsDebugMode()
	{
		// A null activity is refused at once.
		assertThrows(IllegalArgumentException.class, () -> Gaia.initInstance(null));

		Gaia.initInstance(activity, "", "", "app-7");
		assertEquals("app-7", Gaia.m_app_id);
		assertSame(activity, Gaia.g_activity);
		assertFalse(Gaia.isGaiaDebug());
		// Empty release and debug URLs leave the URL that setup put in SERVER_URL.
		assertEquals(server.getUrl(), Gaia.getInstance().check_Gaia_Server_Url());

		Bundle metaData = new Bundle();
		metaData.putBoolean("debugMode", true);
		// The debug flag comes from the manifest meta-data key "debugMode", so the key is planted
		// in the package info before initInstance reads it again.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
		Gaia.initInstance(activity, "", "");
		assertTrue(Gaia.isGaiaDebug());

		Gaia.setDebugServer();
		// Even with the debug server chosen, empty URLs still give the setup URL.
		assertEquals(server.getUrl(), Gaia.getInstance().check_Gaia_Server_Url());

		Gaia.initInstance(activity, "http://127.0.0.1/release/", "http://127.0.0.1/debug/");
		assertEquals("http://127.0.0.1/release/", Gaia.getInstance().check_Gaia_Server_Url());
	}

	@Test
	public void getServiceFindsEachNameInAnyCase()
	{
		Gaia gaia = Gaia.getInstance();
		// The names are written in mixed case to show that lookup ignores case; an unknown name
		// gives null.
		Object[][] services = { { "JANUS", Janus.class }, { "Hesperia", Hesperia.class }, { "ricah", Ricah.class },
				{ "Agon", Agon.class }, { "ICHNAEA", Ichnaea.class }, { "hestia", Hestia.class }, { "Iris", Iris.class },
				{ "HePhAeStUs", Hephaestus.class } };
		for( Object[] service : services )
		{
			assertSame(service[1], gaia.get_service((String) service[0]).getClass());
			assertSame(activity, gaia.get_service((String) service[0]).getActivity());
		}
		assertNull(gaia.get_service("athena"));
	}

	@Test
	public void deviceUDIDIsOneUUIDForTheDevice()
	{
		String udid = Gaia.getInstance().deviceUDID(activity);

		// The round trip through UUID.fromString shows the value is a canonical UUID string, and a
		// second call must return the same one.
		assertEquals(udid, UUID.fromString(udid).toString());
		assertEquals(udid, Gaia.getInstance().deviceUDID(activity));
	}

	@Test
	public void progressDialogShowsUntilHidden()
	{
		Gaia.getInstance().showDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());

		Gaia.getInstance().hideDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void webQueryAnswersMinusOneWhenNothingAnswers()
	{
		// Port 1 on the loopback address normally has no listener, so the connection fails and the
		// query keeps "-1".
		WebQuery query = new WebQuery("http://127.0.0.1:1/v6/janus", true);
		query.getQueryParameters().put("r", "7");
		query.runSynchronous();

		assertEquals("-1", query.getResponse());
	}
}
