/*
 * Exercises the Hesperia service against the shared server: sync down and up while online, offline
 * and forced, the conflict prompt and its two answers, per-user item tags, and the update and
 * content requests. Each test gets a new user named from System.nanoTime, so saves kept on the
 * shared server cannot collide, plus a fresh session key from Janus. The test is its own listener:
 * cloudMessage queues what Hesperia reports once a conflict is settled.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HesperiaTest extends GaiaTestBase implements ServiceProvider.ServiceListener
{
	private static final String APP = "app-hesperia";

	/**
	 * A blocking queue, because the settled copy may arrive after the button click returns;
	 * nextCloudMessage waits up to ten seconds for it.
	 */
	private final BlockingQueue<String> cloudMessages = new LinkedBlockingQueue<String>();
	private ServiceProvider hesperia;
	private String user;
	private String sessionKey;

	@Before
	public void newUser()
	{
		// The flag is static, so without this reset a prompt shown in one test would carry over
		// into the next.
		Hesperia.conflict_prompt_shown = false;
		hesperia = Gaia.getInstance().get_service(Gaia.HESPERIA_SERVICE);
		hesperia.setListener(this);
		user = "player-" + System.nanoTime();
		sessionKey = sessionKey(user, APP);
	}

	@Override
	public void cloudMessage(String p_message)
	{
		cloudMessages.add(p_message);
	}

	@Override
	public void sendMessage(String p_message) {}

	private String syncDown(String p_forceMode)
	{
		// Arguments in order: user, session key, app id, force mode or save data, the user's save
		// key, and "en".
		return hesperia.request_for(Hesperia.REQUEST_SYNC_DOWN, user, sessionKey, APP, p_forceMode, user + "-key", "en");
	}

	private String syncUp(String p_data)
	{
		return hesperia.request_for(Hesperia.REQUEST_SYNC_UP, user, sessionKey, APP, p_data, user + "-key", "en");
	}

	private void putCloudSave(String p_data)
	{
		server.putSave(user, APP, user + "-key", p_data);
	}

	// presses one of the conflict prompt's buttons, after checking the prompt's words
	private void answerPrompt(int p_button) throws InterruptedException
	{
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(activity.getResources().getIdentifier("conflict_prompt_msg", "string", activity.getPackageName())),
				shadowOf(prompt).getMessage());
		assertEquals("Keep this device's", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		prompt.getButton(p_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextCloudMessage() throws InterruptedException
	{
		String message = cloudMessages.poll(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void syncDownTakesTheCloudCopyWhenNewerOrForcedAndTheLocalOneOffline()
	{
		putCloudSave("cloud-1");
		// With no local copy, the cloud copy is taken; a newer cloud copy then replaces the local
		// one on the next sync.
		assertEquals("cloud-1", syncDown("0"));
		putCloudSave("cloud-2");
		assertEquals("cloud-2", syncDown("0"));

		setOnline(false);
		// Offline, sync up keeps the data locally and returns it, and sync down then answers with
		// that local copy.
		assertEquals("offline-3", syncUp("offline-3"));
		assertEquals("offline-3", syncDown("0"));

		setOnline(true);
		// Back online, force mode "1" takes the cloud copy over the newer local one, and after
		// that the two agree.
		assertEquals("cloud-2", syncDown("1"));
		assertEquals("cloud-2", syncDown("0"));
	}

	@Test
	public void syncDownPromptsWhenTheLocalCopyIsNewer() throws InterruptedException
	{
		putCloudSave("cloud");
		syncDown("0");
		setOnline(false);
		syncUp("mine");
		setOnline(true);

		// The local copy is newer, so sync down returns ERROR_CONFLICT and shows the prompt; the
		// chosen copy arrives only through cloudMessage.
		assertEquals(Hesperia.ERROR_CONFLICT, syncDown("0"));
		// The negative button keeps this device's copy and the positive one takes the cloud's.
		answerPrompt(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("mine", nextCloudMessage());

		assertEquals(Hesperia.ERROR_CONFLICT, syncDown("0"));
		answerPrompt(AlertDialog.BUTTON_POSITIVE);
		assertEquals("cloud", nextCloudMessage());
		assertEquals("cloud", syncDown("0"));
	}

	@Test
	public void syncDownRefusesACloudCopyThatIsNotValidOrNotTheUsersAndAMissingLocalOne()
	{
		assertEquals(Hesperia.ERROR_SYNC_GENERIC, syncDown("0"));

		server.putSave(user, APP, "someone-else-key", "theirs");
		// A save under another key is not this user's, so even a forced sync down refuses it.
		assertEquals(Hesperia.ERROR_SYNC_GENERIC, syncDown("1"));

		setOnline(false);
		assertEquals(Hesperia.ERROR_SYNC_GENERIC, syncDown("0"));
	}

	@Test
	public void syncUpPostsForOtherAppsAndGetsForTheNamedOnesAndReportsARefusal()
	{
		putCloudSave("cloud");
		// With a cloud save present and no local one, the first sync up answers the cloud copy
		// instead of uploading.
		assertEquals("cloud", syncUp("first"));
		assertEquals("up", syncUp("up"));
		assertEquals("POST", server.lastMethod);
		assertEquals("up", syncDown("0"));

		// SkyMarble keys the save by the user name
		String key = sessionKey(user, Hesperia.SKYMARBLE_APP_ID);
		server.putSave(user, Hesperia.SKYMARBLE_APP_ID, user, "sky");
		// As with the first upload above, the first call answers the cloud copy; the second one
		// uploads, by GET.
		assertEquals("sky", hesperia.request_for(Hesperia.REQUEST_SYNC_UP, user, key, Hesperia.SKYMARBLE_APP_ID, "-", "unused", "en"));
		assertEquals("sky-up", hesperia.request_for(Hesperia.REQUEST_SYNC_UP, user, key, Hesperia.SKYMARBLE_APP_ID, "sky-up", "unused", "en"));
		assertEquals("GET", server.lastMethod);

		// a refused upload fails and leaves the local copy as it was
		assertEquals(Hesperia.ERROR_SYNC_GENERIC, hesperia.request_for(Hesperia.REQUEST_SYNC_UP, user, "expired", APP, "lost", user + "-key", "en"));
		setOnline(false);
		assertEquals("up", syncDown("0"));
	}

	@Test
	public void syncUpConflictLetsEitherCopyWin() throws InterruptedException
	{
		putCloudSave("cloud-1");
		syncDown("0");
		putCloudSave("cloud-2");

		assertEquals(Hesperia.ERROR_CONFLICT, syncUp("mine"));
		answerPrompt(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("mine", nextCloudMessage());
		assertEquals("mine", syncDown("0"));

		putCloudSave("cloud-3");
		assertEquals(Hesperia.ERROR_CONFLICT, syncUp("mine-2"));
		answerPrompt(AlertDialog.BUTTON_POSITIVE);
		assertEquals("cloud-3", nextCloudMessage());
		assertEquals("cloud-3", syncDown("0"));
	}

	@Test
	public void itemTagsAreSetThenListedForTheUser()
	{
		// Tags are set as item and value, then read back as "item|value" by a different user id
		// that names this user in the fourth argument.
		assertEquals(Hesperia.ERROR_NONE, hesperia.request_for(Hesperia.REQUEST_ITEM_UPDATE, user, sessionKey, APP, "sword", "gold"));
		assertEquals("sword|gold", hesperia.request_for(Hesperia.REQUEST_ITEMLIST_GET, "friend", sessionKey, APP, user));

		assertEquals(Hesperia.ERROR_INVALID_SESSION, hesperia.request_for(Hesperia.REQUEST_ITEM_UPDATE, user, "expired", APP, "sword", "iron"));
	}

	@Test
	public void updatesAndContentAskTheServerOrBuildTheDownloadUrl()
	{
		// The expected answers echo the parameters the server received, in key order, which shows
		// how the arguments map onto r, u, a, i and f; for example, "1.2" and "7" become f=1.2|7.
		String asked = "a=" + APP + ", f=1.2|7, i=" + sessionKey + ", r=";
		assertEquals("{" + asked + "9, u=" + user + "}", hesperia.request_for(Hesperia.REQUEST_VERSION_CHECK, user, sessionKey, APP, "1.2", "7"));
		assertEquals("{" + asked + "10, u=" + user + "}", hesperia.request_for(Hesperia.REQUEST_NEWS_CHECK, user, sessionKey, APP, "1.2", "7"));
		assertEquals("{" + asked + "11, u=" + user + "}", hesperia.request_for(Hesperia.REQUEST_VERSION_LINK, user, sessionKey, APP, "1.2", "7"));
		asked = "a=" + APP + ", f=1.2, i=" + sessionKey + ", r=";
		assertEquals("{" + asked + "4, u=" + user + "}", hesperia.request_for(Hesperia.REQUEST_UPDATE_CHECK, user, sessionKey, APP, "1.2"));
		assertEquals("{" + asked + "6, u=" + user + "}", hesperia.request_for(Hesperia.REQUEST_UPDATE_DESCRIPTION, user, sessionKey, APP, "1.2"));
		assertEquals("{a=" + APP + ", i=" + sessionKey + ", r=7, u=" + user + "}", hesperia.request_for(Hesperia.REQUEST_DLC_LIST, user, sessionKey, APP));

		// Download ids return a URL instead of asking the server, with the parameters in r, u, a,
		// i, f order and the space in "dlc 1" encoded as %20.
		String query = "?r=5&u=" + user + "&a=" + APP + "&i=" + sessionKey + "&f=1.2";
		assertEquals(server.getUrl() + "hesperia" + query, hesperia.request_for(Hesperia.REQUEST_UPDATE_DOWNLOAD, user, sessionKey, APP, "1.2"));
		assertEquals(server.getUrl() + "hesperia" + query.replace("r=5", "r=8").replace("f=1.2", "f=dlc%201"),
				hesperia.request_for(Hesperia.REQUEST_DLC_DOWNLOAD, user, sessionKey, APP, "dlc 1"));
	}
}
