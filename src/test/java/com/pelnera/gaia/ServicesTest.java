/*
 * Drives the Gaia service providers through request_for and checks their string answers: Janus
 * refuses a session key until the account exists, Hephaestus answers its Facebook score and friend
 * requests with strings echoing the parameters it sent, and eight services answer "-101" to the
 * unknown request id 99.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServicesTest extends GaiaTestBase
{
	private static final String APP = "app-services";

	@Test
	public void janusCreatesTheAccountThenGivesASessionKey()
	{
		ServiceProvider janus = Gaia.getInstance().get_service(Gaia.JANUS_SERVICE);

		// Order matters: asking for a key before REQUEST_ACCOUNT_CREATE must give "-1", and the
		// same call after it must give a real key.
		assertEquals("-1", janus.request_for(Janus.REQUEST_SESSION_KEY, "device-new", APP));
		assertEquals("0", janus.request_for(Janus.REQUEST_ACCOUNT_CREATE, "device-new", APP));
		String key = janus.request_for(Janus.REQUEST_SESSION_KEY, "device-new", APP);
		assertNotEquals("-1", key);

		// the server takes the key
		assertEquals("", Gaia.getInstance().get_service(Gaia.HESPERIA_SERVICE).request_for(Hesperia.REQUEST_ITEMLIST_GET, "device-new", key, APP, "nobody"));
	}

	@Test
	public void hephaestusAsksTheServerForRequestsTwoToTen()
	{
		ServiceProvider hephaestus = Gaia.getInstance().get_service(Gaia.HEPHAESTUS_SERVICE);
		String key = sessionKey("fb-user", APP);

		assertEquals("no implementation yet for REQUEST_FACEBOOK_CREATE", hephaestus.request_for(Hephaestus.REQUEST_FACEBOOK_CREATE));
		assertEquals("no implementation yet for REQUEST_FACEBOOK_LINK", hephaestus.request_for(Hephaestus.REQUEST_FACEBOOK_LINK));
		// As the expected strings below show, the a parameter comes from this static field, so it
		// is set first; the parameters appear in key order, with f joining the arguments by "|"
		// and r carrying the request id.
		Gaia.m_app_id = APP;
		assertEquals("{a=" + APP + ", f=fb-1|board, r=3}", hephaestus.request_for(Hephaestus.REQUEST_SCORELIST_FBFRIEND_GET, "fb-1", "board"));
		assertEquals("{a=" + APP + ", f=fb-1|5, r=6}", hephaestus.request_for(Hephaestus.REQUEST_FB_FRIENDLIST_GET, "fb-1", "5"));
		assertEquals("{a=" + APP + ", f=board|1|0, i=" + key + ", r=9, u=fb-1}",
				hephaestus.request_for(Hephaestus.REQUEST_FB_GLOBAL_SCORELIST_TOP4WITHUSER, "fb-1", key, APP, "board", "1", "0"));
		// The [,}] after the id keeps, say, id 1 from matching r=10 in an answer.
		for( int id = Hephaestus.REQUEST_FACEBOOK_LOGIN; id <= Hephaestus.REQUEST_FB_SOCIAL_SCORELIST_TOP4WITHUSER; id++ )
			assertTrue(hephaestus.request_for(id, "fb-1", key, APP, "board", "1", "0").matches("\\{a=" + APP + ", .*r=" + id + "[,}].*"));
	}

	@Test
	public void everyServiceRefusesAnUnknownRequest()
	{
		// Id 99 is unknown to every service; the second group is called with a user, key and app
		// as well.
		for( String name : new String[] { Gaia.JANUS_SERVICE, Gaia.HESPERIA_SERVICE, Gaia.RICAH_SERVICE, Gaia.HEPHAESTUS_SERVICE } )
			assertEquals("-101", Gaia.getInstance().get_service(name).request_for(99));
		for( String name : new String[] { Gaia.AGON_SERVICE, Gaia.HESTIA_SERVICE, Gaia.IRIS_SERVICE, Gaia.ICHNAEA_SERVICE } )
			assertEquals("-101", Gaia.getInstance().get_service(name).request_for(0, "user", "key", APP));
	}
}
