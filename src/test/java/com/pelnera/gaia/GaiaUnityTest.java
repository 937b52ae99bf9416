/*
 * Tests the GaiaUnity_GooglePlay entry points by capturing System.out, where each message for the
 * game engine appears as one "UnitySendMessage object.method: payload" line. g_instance is cleared
 * before each test, so calls run as if doInit had never happened.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GaiaUnityTest extends GaiaTestBase
{
	@Before
	public void noPlugin()
	{
		GaiaUnityCF.g_instance = null;
	}

	private String unityMessages(Runnable p_calls)
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush puts each println into the buffer at once. The finally block restores
		// System.out even if a call throws.
		System.setOut(new PrintStream(out, true));
		try
		{
			p_calls.run();
		}
		finally
		{
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void doInitCreatesTheSessionAndSendsTheItemListEachTimeItIsAsked()
	{
		String messages = unityMessages(() -> {
			GaiaUnity_GooglePlay.doInit(activity, GaiaUnityCF.PROVIDER_GOOGLEPLAY);
			GaiaUnity_GooglePlay.getItems();
		});

		// the item list request reached the server with the session key that Janus issued
		String itemList = "UnitySendMessage UIManager.receiveItemList: {a=YOUR_GAIA_APP_ID, f=5, i="
				+ GaiaUnityCF.g_instance.getSessionKey() + ", r=0, u=" + GaiaUnityCF.g_instance.getDeviceID() + "}\n";
		// Two identical lines, because doInit sends the list once and getItems sends it again.
		assertEquals(itemList + itemList, messages);
		assertFalse(GaiaUnityCF.g_instance.getSessionKey().isEmpty());
	}

	@Test
	public void purchaseStatusReachesUnityOnlyForAKnownStatus()
	{
		GaiaUnity_GooglePlay.doInit(activity, GaiaUnityCF.PROVIDER_GOOGLEPLAY);

		assertEquals("UnitySendMessage UIManager.receivePurchaseStatus: 1:sword\n",
				unityMessages(() -> GaiaUnity_GooglePlay.purchaseItem("sword")));

		// a refused session ("-300") is no purchase status
		GaiaUnityCF.g_instance.setSessionKey("expired");
		assertEquals("", unityMessages(() -> GaiaUnity_GooglePlay.purchaseItem("sword")));
	}

	@Test
	public void callsBeforeDoInitOnlyLog()
	{
		Gaia.setDebuggable();

		String messages = unityMessages(() -> {
			GaiaUnity_GooglePlay.getItems();
			GaiaUnity_GooglePlay.purchaseItem("sword");
		});

		assertEquals("", messages);
		// Each of the two calls made before doInit logs "g_instance null" once under the tag Gaia.
		assertEquals(2, ShadowLog.getLogsForTag("Gaia").stream().filter(l -> l.msg.equals("g_instance null")).count());
		assertTrue(Gaia.isGaiaDebug());
	}
}
