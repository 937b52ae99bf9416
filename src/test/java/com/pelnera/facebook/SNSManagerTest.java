/*
 * Drives SNSManager through login, posting, invites, friend listing, feed posts, logout and
 * app-event logging, and checks each outcome through the callbacks that a proxy SNSInterface
 * records. Before each test, the singleton is cleared by reflection and the active session is set
 * to null, so no login or pending request carries over between tests. The login helper opens a
 * session, feeds an OK result as the login screen's answer, and clears the recorded calls, so
 * later assertions see only what follows.
 */
package com.pelnera.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.GaiaTestBase;
import com.pelnera.facebook.SNSManager.SessionType;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SNSManagerTest extends GaiaTestBase {

	/**
	 * Each callback is recorded as its method name followed by Arrays.toString of its arguments,
	 * for example "inviteStatus[SUCCESS]". getActivity calls are not recorded.
	 */
	private final List<String> calls = new ArrayList<String>();
	private SNSInterface game;
	private SNSManager manager;

	@Before
	public void newManager() throws Exception {
		// The name must match SNSManager's private singleton field; otherwise getDeclaredField
		// throws and every test fails during setup.
		Field instance = SNSManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Session.setActiveSession(null);
		// the game: getActivity answers the activity, every other callback is written down
		game = (SNSInterface) Proxy.newProxyInstance(SNSInterface.class.getClassLoader(), new Class<?>[] { SNSInterface.class },
				(proxy, method, args) -> method.getName().equals("getActivity") ? activity
						: calls.add(method.getName() + (args == null ? "" : Arrays.toString(args))));
		manager = SNSManager.getInstance();
	}

	private void login() {
		manager.openSession(SessionType.SNS_FACEBOOK, game);
		manager.onActivityResult(0, Activity.RESULT_OK, null);
		calls.clear();
	}

	/**
	 * Each call consumes one started intent, so a second call sees the next one, or null when none
	 * is left.
	 */
	private String sharedName() {
		Intent share = shadowOf(activity).getNextStartedActivity();
		return share == null ? null : share.getStringExtra("name");
	}

	@Test
	public void loginIsGrantedCancelledOrRefusedByTheResult() {
		manager.openSession(SessionType.SNS_FACEBOOK, game);
		assertTrue(calls.isEmpty());
		// The token is read back from the active session rather than fixed, so the check holds
		// whatever token the session carries.
		manager.onActivityResult(0, Activity.RESULT_OK, null);
		assertEquals("loginSuccess[Ana Lima, 100001, " + Session.getActiveSession().getAccessToken() + "]", calls.get(0));
		assertTrue(manager.isLoggedIn());
		assertEquals("100001", SNSManager.user_ID);

		manager.logout();
		calls.clear();
		manager.openSession(SessionType.SNS_FACEBOOK, game);
		// A cancelled result reports fbLoginCancelled; any other non-OK code, here
		// RESULT_FIRST_USER, reports loginFailed.
		manager.onActivityResult(0, Activity.RESULT_CANCELED, null);
		manager.openSession(SessionType.SNS_FACEBOOK, game);
		manager.onActivityResult(0, Activity.RESULT_FIRST_USER, null);
		assertEquals(Arrays.asList("fbLoginCancelled", "loginFailed"), calls);
		assertFalse(manager.isLoggedIn());
	}

	@Test
	public void checkLoginStatusOpensACachedToken() {
		manager.snsManagerInit(game);
		// With no session yet, the check reports logoutSuccess.
		manager.checkLoginStatus(null);
		assertEquals(Arrays.asList("logoutSuccess"), calls);

		login();
		// Dropping the active session leaves only the cached token, which checkLoginStatus must
		// reopen in order to report a login.
		Session.setActiveSession(null);
		manager.checkLoginStatus(null);
		assertTrue(calls.get(0).startsWith("loginSuccess[Ana Lima, 100001, "));
		assertTrue(manager.isLoggedIn());
	}

	@Test
	public void postingAsksForPublishActionsFirst() {
		login();
		// A first post only asks for publish permission, so nothing is shared until the next OK
		// result arrives.
		SNSManager.postFBStatus("hello");
		assertNull(sharedName());

		manager.onActivityResult(0, Activity.RESULT_OK, null);
		assertEquals("Post Status", sharedName());
		manager.postMessage(SessionType.SNS_FACEBOOK, "again", game);
		assertEquals("Post Status", sharedName());
		// a later token update posts nothing more
		manager.listFriends();
		manager.onActivityResult(0, Activity.RESULT_OK, null);
		assertNull(sharedName());

		// a session that is made but not open logs in before it asks for anything
		manager.logout();
		manager.checkLoginStatus(null);
		manager.listFriends();
		SNSManager.postFBStatus("hello");
		// The first OK result opens the session and the second grants publish permission; only
		// then is the status shared.
		manager.onActivityResult(0, Activity.RESULT_OK, null);
		manager.onActivityResult(0, Activity.RESULT_OK, null);
		assertEquals("Post Status", sharedName());
	}

	@Test
	public void aRefusedPublishPermissionFailsTheLoginAndIsNotAskedAgain() {
		login();
		manager.postMessage(SessionType.SNS_FACEBOOK, "hello", game);
		// A refused publish permission is reported as loginFailed, not as a post status.
		manager.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("loginFailed"), calls);

		manager.logout();
		login();
		// After a fresh login, an OK result no longer brings back the refused post.
		manager.onActivityResult(0, Activity.RESULT_OK, null);
		assertTrue(manager.isLoggedIn());
		assertNull(sharedName());
	}

	@Test
	public void inviteIsSentCancelledOrFailsLoggedOut() {
		login();
		manager.sendRequestDialog("id1,id2", "Play with me");
		// dismiss plays a completed send and cancel a user cancel. After logout, the request fails
		// without any dialog being shown.
		ShadowDialog.getLatestDialog().dismiss();
		manager.sendRequestDialog("id3", "Play with me");
		ShadowDialog.getLatestDialog().cancel();
		manager.logout();
		manager.sendRequestDialog("id4", "Play with me");

		assertEquals(Arrays.asList("inviteStatus[SUCCESS]", "listInvitedSuccess[id1,id2]", "inviteStatus[CANCELLED]",
				"logoutSuccess", "inviteStatus[FAILED]"), calls);
	}

	@Test
	public void invitableFriendsComeAsXml() {
		login();
		manager.listFriends();

		// A friend with no picture still gets an empty imageurl element.
		assertEquals(Arrays.asList("listInvitesSuccess[<invitables>"
				+ "<user name=\"Ben Okoro\"><invitetoken>AVkTok1</invitetoken><imageurl>https://graph.example/ben.jpg</imageurl></user>"
				+ "<user name=\"Chen Wei\"><invitetoken>AVkTok2</invitetoken><imageurl>https://graph.example/chen.jpg</imageurl></user>"
				+ "<user name=\"Dara Quinn\"><invitetoken>AVkTok3</invitetoken><imageurl></imageurl></user>"
				+ "</invitables>]"), calls);
	}

	@Test
	public void userPictureIsLogged() {
		login();
		// Switched on before the call so that the log line checked below is written.
		Gaia.setDebuggable();
		manager.getUserDetails("100001");

		assertTrue(ShadowLog.getLogsForTag("gaiasocial").stream().anyMatch(l -> l.msg.contains("ana-200.jpg")));
	}

	@Test
	public void feedPostIsSentCancelledOrFailsLoggedOut() {
		login();
		manager.postFB("Ana", "Level 3", "Ana reached level 3", "https://example.com/game", null);
		ShadowDialog.getLatestDialog().dismiss();
		manager.postFB("Ana", "Level 3", "Ana reached level 3", "https://example.com/game", "https://example.com/3.png");
		ShadowDialog.getLatestDialog().cancel();
		manager.logout();
		manager.postFB("Ana", "Level 3", "Ana reached level 3", "https://example.com/game", null);

		assertEquals(Arrays.asList("postStatus[SUCCESS]", "postStatus[CANCELLED]", "logoutSuccess", "postStatus[FAILED]"), calls);
	}

	@Test
	public void logoutAndResetEndTheLogin() {
		login();
		// ResetCachedLogin on its own ends the login, without logout.
		manager.ResetCachedLogin();
		assertFalse(manager.isLoggedIn());

		login();
		manager.logout();
		assertEquals(Arrays.asList("logoutSuccess"), calls);
		assertFalse(manager.isLoggedIn());
		// After logout, the check finds no session and reports logoutSuccess again.
		manager.checkLoginStatus(null);
		assertEquals(Arrays.asList("logoutSuccess", "logoutSuccess"), calls);
	}

	@Test
	public void appEventsAreLogged() {
		manager.snsManagerInit(game);
		manager.logActivateApp();
		manager.deactivateApp();

		// One line each for activate and deactivate.
		assertEquals(2, ShadowLog.getLogsForTag("AppEventsLogger").size());
	}
}
