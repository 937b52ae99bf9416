/*
 * Wraps the Facebook Android SDK session API in one shared SNSManager that reports each outcome
 * through the SNSInterface held in _base. Callers must set _base with snsManagerInit, openSession
 * or postMessage before other calls, because many paths call _base.getActivity() or a _base result
 * method. Login runs through openFacebookSession, whose SNSCallback sends state changes to
 * onSessionStateChange. That method fetches the user with loginSuccess and replays any
 * pendingAction that publishFBAction recorded. Invite, feed and friend-list requests run
 * asynchronously and deliver their results to _base, while the /me callbacks store the user id,
 * name and token in public static fields.
 */
package com.pelnera.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.internals.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSManager {

	/**
	 * Names the work waiting on a session or permission; pendingAction holds NONE when nothing
	 * waits.
	 */
	public enum SNSAction {
		NONE, FB_POST_STATUS_UPDATE, FB_POST_PHOTO, FB_LOGOUT
	}

	public enum SessionType {
		SNS_FACEBOOK, SNS_TWITTER
	}

	/**
	 * Result passed to _base.inviteStatus and _base.postStatus: CANCELLED for
	 * FacebookOperationCanceledException, FAILED for other errors or a missing result id, SUCCESS
	 * when the id is present.
	 */
	public enum FbDialogStatus {
		SUCCESS, FAILED, CANCELLED
	}

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static SNSManager _instance = null;
	/**
	 * Receives every result and supplies the Activity for dialogs and session requests; null until
	 * assigned, and replaced by each call to openSession, postMessage or snsManagerInit.
	 */
	private SNSInterface _base;

	private SessionDefaultAudience fbDefaultAudience;
	/**
	 * Read permissions for opening a session; empty at construction, and openFacebookSession
	 * appends "user_friends" before each open request.
	 */
	private List<String> fbPermissions;
	/**
	 * Read permissions that listFriends asks for on an already open session.
	 */
	private List<String> fbPermissionsR;
	/**
	 * Set by publishFBAction and consumed by onSessionStateChange once the session opens or its
	 * token updates.
	 */
	private SNSAction pendingAction;
	/**
	 * Filled by the /me callbacks in loginSuccess and gaiaConnect; they stay empty strings until
	 * one of those calls succeeds.
	 */
	public static String user_ID ="";
	public static String profileName="";
	public static String token = "";
	
	/**
	 * Private so that getInstance is the only way to build an instance; it uses the FRIENDS
	 * audience for new login requests.
	 */
	private SNSManager() {
		_instance = this;
		fbDefaultAudience = SessionDefaultAudience.FRIENDS;
		fbPermissionsR = new ArrayList<String>();
		fbPermissionsR.add("read_friendlists");
		fbPermissionsR.add("user_friends");
		fbPermissions = new ArrayList<String>();
		pendingAction = SNSAction.NONE;
	}

	public static SNSManager getInstance() {
		if (_instance == null) {
			_instance = new SNSManager();
		}
		return _instance;
	}

	/**
	 * Only SNS_FACEBOOK starts a login; SNS_TWITTER just stores the interface and returns.
	 */
	public void openSession(SessionType type, SNSInterface sns_interface) {
		Log.d("SNSManager", "Opening SNS Session");
		_base = sns_interface;
		switch (type) {
		case SNS_FACEBOOK:
			openFacebookSession();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only stores the interface, which checkLoginStatus, sendRequestDialog, postFB, listFriends
	 * and the AppEventsLogger calls need because they read _base without setting it.
	 */
	public void snsManagerInit(SNSInterface sns_interface)
	{
		_base = sns_interface;
	}
	
	public void logout()
	{
		FacebookLogOut();
	}

	/**
	 * Stores the interface first, because publishFBAction and the session callbacks it may start
	 * all read _base.
	 */
	public void postMessage(SessionType type, String text,
			SNSInterface sns_interface) {
		Log.d("SNSManager", "posting message " + text);
		_base = sns_interface;
		switch (type) {
		case SNS_FACEBOOK:
			publishFBAction(SNSAction.FB_POST_STATUS_UPDATE, text);
			break;
		default:
			break;
		}
	}

	/**
	 * True only when an active session exists and its granted permissions include
	 * "publish_actions".
	 */
	private boolean hasFBPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null
				&& session.getPermissions().contains("publish_actions");
	}

	/**
	 * Has three outcomes: with an open session and publish permission it presents the share
	 * dialog; with an open session but no permission it asks for that permission; with no open
	 * session it starts a login.
	 */
	private void publishFBAction(SNSAction action, String text) {

		Log.d("gaiasocial", "publishing fb action");
		Session session = Session.getActiveSession();
		
		Log.d("gaiasocial", "fetched active session " + session);

		// Only an open session can be asked for permissions; any other logs in first.
		if (session != null && session.isOpened()) {
			Log.d("gaiasocial", "using active session");

			// Set before the permission check, so that after a publish-permission request the
			// token update reaching onSessionStateChange can replay the action.
			pendingAction = action;
			if (hasFBPublishPermission()) {
				Log.d("gaiasocial",
						"we have publish permissions, continue posting");
				// We can do the action right away.
				switch (pendingAction) {
				case NONE:
					break;
				case FB_POST_PHOTO:

					break;
				case FB_POST_STATUS_UPDATE:
					// Send the share dialog template
					if (FacebookDialog
							.canPresentShareDialog(
									_base.getActivity(),
									FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
						FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(
								_base.getActivity());
						builder.setName("Post Status");
						builder.setDescription("Hello Facebook, just testing this.");
						builder.setLink("https://www.facebook.com/games/?app_id=YOUR_FACEBOOK_APP_ID");

						FacebookDialog shareDialog = builder.build();
						shareDialog.present();

					}

					break;
				default:
					break;
				}
				// The action is done, so a later session change does not repeat it.
				pendingAction = SNSAction.NONE;
			} else {
				Log.d("gaiasocial",
						"no posting permissions. request one first");
				// "publish_actions" goes into a copy: fbPermissions is shared with the read
				// requests of openFacebookSession, which may not carry it.
				List<String> publishPermissions = new ArrayList<String>(fbPermissions);
				publishPermissions.add("publish_actions");
				// We don't have the permission, request it first
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
						_base.getActivity(), publishPermissions));

			}

		} else {
			Log.d("gaiasocial", "session is not open");

			// Recorded before opening, so the OPENED state handled by onSessionStateChange
			// resubmits the post.
			pendingAction = action;
			openFacebookSession();
		}

	}
	
	/**
	 * Opens the apprequests web dialog on the active session; _base must already be set, since it
	 * provides the Activity and receives both inviteStatus and listInvitedSuccess.
	 */
	public void sendRequestDialog(final String inviteToken,String message) {
	    Bundle params = new Bundle();
	    params.putString("method", "apprequests");
	    params.putString("message", message);
	    // The given invite token is used as the request recipient.
	    params.putString("to", inviteToken);
	    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(_base.getActivity(),
	        Session.getActiveSession(),
	        params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) {
	                if (error != null) {
	                    if (error instanceof FacebookOperationCanceledException) {
	                    	Log.d("gaiasocial", "facebook error");
	                    	_base.inviteStatus(FbDialogStatus.CANCELLED);
	                    } else {
	                    	Log.d("gaiasocial", "not facebook error");
	                    	_base.inviteStatus(FbDialogStatus.FAILED);
	                    }
	                } else {
	                    // A "request" entry in the result marks the invite as sent; without it the
	                    // dialog closed with nothing sent.
	                    final String requestId = values.getString("request");
	                   
	                    Log.d("SNSManager", "SNSManager::sendRequestDialog(), values=" + values.toString());
	                    if (requestId != null) {
	                    	Log.d("gaiasocial", "success");
	                    	_base.inviteStatus(FbDialogStatus.SUCCESS);
	                    	String invitedId;
	                    	// Builds a comma-separated id list, for example to[0]="11" and
	                    	// to[1]="22" give "11,22". The loop stops at the first missing index,
	                    	// so with no entries listInvitedSuccess receives "".
	                    	String list = "";
	                    	int i = 0;
	                    	// Collect the invited ids from the "to[i]" entries
	                    	while((invitedId = values.getString("to["+i+"]"))!= null)
	                    	{
	                    		if(i >0)
	                    		{
	                    			list += ",";
	                    		}
	                    		list +=invitedId;
	                    		Log.d("SNSManager", "SNSManager::sendRequestDialog(), x=" + list);
	                    		i++;
	                    	}
	                    	_base.listInvitedSuccess(list);
	                    } else {
	                    	Log.d("gaiasocial", "failed");
	                    	_base.inviteStatus(FbDialogStatus.FAILED);
	                    }
	                }   
	            }

	        })
	        .build();
	    // Tapping outside the dialog does not dismiss it, so the user finishes through the
	    // dialog's own controls.
	    requestsDialog.setCanceledOnTouchOutside(false);
	    requestsDialog.show();

	} 
	
	/**
	 * Asks for more read permissions and fires the invitable_friends query right away, without
	 * waiting for the permission request. The query therefore runs with the permissions the
	 * session holds at that moment, and it does nothing when the session is not open.
	 */
	public void listFriends()
	{
		Session session = Session.getActiveSession();
		
		fbPermissionsR.add("read_friendlists");
		fbPermissionsR.add("user_friends");
		fbPermissionsR.add("friends_games_activity");
		if (session != null && session.isOpened()) {
			session.requestNewReadPermissions(new Session.NewPermissionsRequest(_base.getActivity(), fbPermissionsR));
		}
		
	    if (session != null && session.isOpened()) {
	    	new Request(
	    	    session,
	    	    "me/invitable_friends",
	    	    null, 
	    	    HttpMethod.GET, 
	    	    new Request.Callback(){ 
	    	        public void onCompleted(Response response) {
	    	        	// Output shape: <invitables><user
	    	        	// name="A&amp;B"><invitetoken>id</invitetoken><imageurl>url</imageurl></user></invitables>,
	    	        	// with one user element per friend.
	    	        	StringBuilder dataXML = new StringBuilder("<invitables>");
	    	        	try {
   
		    	        	// A JSON error at any friend ends the loop through the outer catch, so
		    	        	// the users appended before it are still sent. For example, a failure
		    	        	// on the third friend delivers the first two.
		    	        	JSONObject graphResponse = new JSONObject(response.getRawResponse());
		    	        	JSONArray jarray = graphResponse.getJSONArray("data");
		    	        	Log.d("gaiasocial", "size:"+jarray.length());
		    	        	for(int i = 0; i < jarray.length(); i++)
		    	        	{
		    	        		JSONObject friend = jarray.getJSONObject(i);
		    	        		// A missing "picture" object aborts the whole loop, whereas a
		    	        		// missing "url" below only leaves the image URL empty for that
		    	        		// friend.
		    	        		JSONObject picture = friend.getJSONObject("picture").getJSONObject("data");
		    	        		String name = friend.getString("name");
		    	        		String id = friend.getString("id");
		    	        		String pictureURL = "";
		    	        		try
		    	        		{
		    	        			pictureURL = picture.getString("url");
		    	        		}
		    	        		catch(JSONException e)
		    	        		{
		    	        			Log.e("gaia", "JSON parsing exception");
		    	        			
		    	        		}
		    	        		
		    	        		// htmlEncode escapes quotes, ampersands and angle brackets, so
		    	        		// names and URLs cannot break the attribute or element text.
		    	        		dataXML.append("<user name=\""+TextUtils.htmlEncode(name)+"\">");
		    	        		dataXML.append("<invitetoken>"+TextUtils.htmlEncode(id)+"</invitetoken>");
		    	        		dataXML.append("<imageurl>"+TextUtils.htmlEncode(pictureURL)+"</imageurl>");
		    	        		dataXML.append("</user>");
		    	        	}
	    	        	}
	    	        	catch(JSONException e)
	    	        	{
	    	        		Log.d("gaiasocial", e.getMessage());
	    	        	}
	    	        	catch(Exception e)
	    	        	{
	    	        		Log.d("gaiasocial", "-> "+e.toString());
	    	        	}
	    	        	// Runs after both catch blocks, so _base always receives a closed
	    	        	// document, "<invitables></invitables>" when nothing parsed.
	    	        	dataXML.append("</invitables>");
	    	        	listInvitesSuccess(dataXML.toString());
	    	            
	    	        }
	    	    }
	    	).executeAsync();            		// Request	
	    }
	} //listfriend()
	
	private void listInvitesSuccess(String invitables)
	{
		_base.listInvitesSuccess(invitables);
	}
	
	/**
	 * Requests the user's 200x200 picture with redirect=false, so the Graph API answers with JSON
	 * about the image instead of the image itself; the response is only logged and nothing reaches
	 * _base.
	 */
	public void getUserDetails(String userid)
	{
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Bundle params = new Bundle();
			params.putBoolean("redirect", false);
			params.putString("height","200");
			params.putString("type","normal");
			params.putString("width", "200");
			new Request(
		    	    session,
		    	    "/"+userid+"/picture",
		    	    params, 
		    	    HttpMethod.GET, 
		    	    new Request.Callback(){ 
		    	        public void onCompleted(Response response) {
		    	            String picture = response.toString();
		    	            Log.d("gaiasocial", picture);
		    	            
		    	        }
		    	    }
	    	).executeAsync();
		}  	
	} //getUserDetails(String userid)
	
	
	/**
	 * Shows the feed dialog on the active session with the given texts and link; the picture is
	 * added only when PICTURE_LINK is non-null, and the outcome goes to _base.postStatus.
	 */
	public void postFB(final String TARGET_NAME, final String CAPTION, final String DESCRIPTION, final String CAPTION_LINK, final String PICTURE_LINK)
    {
        Bundle params = new Bundle();
        params.putString("name", TARGET_NAME);
        params.putString("caption", CAPTION);
        params.putString("description", DESCRIPTION);
        params.putString("link", CAPTION_LINK);
        
        if(PICTURE_LINK != null)
        {
        	params.putString("picture", PICTURE_LINK);
        }
           
        WebDialog feedDialog = (
            new WebDialog.FeedDialogBuilder(_base.getActivity(),
                Session.getActiveSession(),
                params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                @Override
                public void onComplete(Bundle values,
                    FacebookException error) {
                    if (error == null) {
                        // When the story is posted, report success.
                        final String postId = values.getString("post_id");
                        
                        // A post_id is returned only when the story was published, so its absence
                        // without an error counts as FAILED.
                        if (postId != null) {
                        	Log.d("gaiasocial", "success");
                        	_base.postStatus(FbDialogStatus.SUCCESS);
                        	
                        }
                        else
                        {
                        	Log.d("gaiasocial", "failed");
                        	_base.postStatus(FbDialogStatus.FAILED);
                        }

                    } else if (error instanceof FacebookOperationCanceledException) {
                        // User clicked the "x" button
                        Log.d("gaiasocial", "cancelled");
                        _base.postStatus(FbDialogStatus.CANCELLED);
                    } else {
                        // Generic, ex: network error
                    	Log.d("gaiasocial", "exception");
                    	_base.postStatus(FbDialogStatus.FAILED);
                    }
                }

            })
            .build();
        feedDialog.show();
    } //end postFB
	
	/**
	 * When no session is active it restores one from savedInstanceState or creates a new one, and
	 * opens it if a cached token was loaded. It then reports logged in or out from the state at
	 * that moment; later changes arrive through SNSCallback.
	 */
	public void checkLoginStatus(Bundle savedInstanceState)
	{
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(_base.getActivity(), null,
						new SNSCallback(), savedInstanceState);
			}
			if (session == null) {
				session = new Session(_base.getActivity());
			}
			Session.setActiveSession(session);
			if (session.getState()
					.equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(_base.getActivity())
						.setCallback(new SNSCallback()));
			}
		}

		if (session != null && session.isOpened()) {
			Log.d("gaiasocial", "EXISTING");

			loginSuccess();

		} else {

			Log.d("gaiasocial", "LOGGED OUT");
			logoutSuccess();
		}
	}

	/**
	 * Uses an open request with permissions and SUPPRESS_SSO, which logs in through the web dialog
	 * instead of the Facebook app, only for a session that is neither opened nor closed. An opened
	 * or closed active session goes to Session.openActiveSession with the login UI allowed
	 * instead. With no active session, a new one is built for the configured application id and
	 * opened the same way.
	 */
	private void openFacebookSession() {
		Session session = Session.getActiveSession();

		if (session != null) {
			if (!session.isOpened() && !session.isClosed()) {
				Session.OpenRequest openRequest = new Session.OpenRequest(
						_base.getActivity());

				openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				openRequest.setDefaultAudience(fbDefaultAudience);
				openRequest.setCallback(new SNSCallback());
				fbPermissions.add("user_friends");
				openRequest.setPermissions(fbPermissions);
				session.openForRead(openRequest);
			}else{
				Log.d("gaiasocial", "openActiveSession");
				Session.openActiveSession(_base.getActivity(), true,
						new SNSCallback());
			}

		} else {

			// The application id comes from the SDK Settings, so it must be configured before this
			// runs.
			Session newSession = new Session.Builder(_base.getActivity())
					.setApplicationId(Settings.getApplicationId()).build();

			Session.setActiveSession(newSession);

			// A freshly built session is in a created state, so this check passes and the open
			// request is sent.
			if (!newSession.isOpened() && !newSession.isClosed()) {
				Session.OpenRequest openRequest = new Session.OpenRequest(
						_base.getActivity());

				openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				openRequest.setDefaultAudience(fbDefaultAudience);
				openRequest.setCallback(new SNSCallback());
				fbPermissions.add("user_friends");
				openRequest.setPermissions(fbPermissions);
				newSession.openForRead(openRequest);
			}
		}
	}

	/**
	 * Fetches /me asynchronously. The callback ignores a null user, or a session that is no longer
	 * the active one, so a stale reply cannot overwrite the fields. Otherwise it stores id, name
	 * and token and then calls _base.loginSuccess.
	 */
	public void loginSuccess() {
		Log.d("gaiasocial", "loginSuccess");
		final Session session = Session.getActiveSession();
		
		if (session != null && session.isOpened()) {
			Log.d("gaiasocial", "session open");
			final Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

		        @Override
		        public void onCompleted(GraphUser user, Response response) {
		            if (session == Session.getActiveSession() && user != null) {
		                user_ID = user.getId();
		                profileName = user.getName();
		                token = session.getAccessToken();
		                _base.loginSuccess(profileName,user_ID, token);
		                Log.d("gaiasocial", "userID : " + user_ID);
		                Log.d("gaiasocial", "profileName : " + profileName);
		                Log.d("gaiasocial", "token length : " + (token == null ? 0 : token.length()));
		            }
		        }
			});
			request.executeAsync();
			
		}
	}	
	private void logoutSuccess() {
		Log.d("gaiasocial", "logging out");
		_base.logoutSuccess();
	}
	
	private void loginFailed() {
		Log.d("gaiasocial", "login failed");
		_base.loginFailed();
	}

	/**
	 * Clearing the active session makes the next openFacebookSession build a new session rather
	 * than reuse the failed one.
	 */
	private void loginCancelled() {
		Log.d("gaiasocial", "login cancelled");
		_base.fbLoginCancelled();
		Session.setActiveSession(null);
	}

	/**
	 * Same /me fetch as loginSuccess, but it only stores the static fields and calls nothing on
	 * _base; onActivityResult runs it after each activity result.
	 */
	public void gaiaConnect() {
		
		final Session session = Session.getActiveSession();
		
		if (session != null && session.isOpened()) {
			Log.d("gaiasocial", "session open");
			final Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

		        @Override
		        public void onCompleted(GraphUser user, Response response) {
		            if (session == Session.getActiveSession()) {
		            	Log.d("gaiasocial", "1");
		                if (user != null) {
		                    user_ID = user.getId();
		                    profileName = user.getName();
		                    token = session.getAccessToken();
		                    
		                    Log.d("gaiasocial", "\n USER_ID = " + user_ID);
		                    Log.d("gaiasocial", "\n PROFILENAME = " + profileName);
		                    Log.d("gaiasocial", "\n TOKEN = "+	token.length());
		                } 
		            }
		        }
			});
			request.executeAsync();
			
		} else {
			Log.d("gaiasocial", "session is null");
			//not logged in
		}

	}

	/**
	 * Both AppEventsLogger calls read the Activity from _base, so the interface must be set first.
	 */
	public void logActivateApp()
	{
		AppEventsLogger.activateApp(_base.getActivity());
	}
	
	
	public void deactivateApp()
	{
		AppEventsLogger.deactivateApp(_base.getActivity());
	}
	
	/**
	 * Checks errors first: a cancel counts as a failure only while an action is pending, while an
	 * authorization error always does. For example, refusing the publish-permission request during
	 * FB_POST_STATUS_UPDATE ends in loginFailed. States not matched below, such as OPENING, are
	 * ignored.
	 */
	@SuppressWarnings("incomplete-switch")
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		Log.d("gaiasocial",
				"session state changed " + state + " pending action "
						+ pendingAction);
		// if permissions failed
		if ((pendingAction != SNSAction.NONE
				&& exception instanceof FacebookOperationCanceledException)
				|| exception instanceof FacebookAuthorizationException) {

			Log.d("gaiasocial", "Permission not granted");
			// The refused action is dropped, so a later session change does not ask again.
			pendingAction = SNSAction.NONE;
			loginFailed();

		} else if (state == SessionState.OPENED_TOKEN_UPDATED
				|| state == SessionState.OPENED) {
			Log.d("gaiasocial", "opened token updated " + pendingAction);
			// user logged in

			SNSAction previouslyPendingAction = pendingAction;
			loginSuccess();

			// opened, which means we have a FB session now
			switch (previouslyPendingAction) {
			case NONE:
				break;
			case FB_POST_PHOTO:

				break;
			case FB_POST_STATUS_UPDATE:
				Log.d("gaiasocial", "resubmittig post");
				// Goes back through publishFBAction, which now finds the session open and either
				// shows the share dialog or asks for publish permission.
				postMessage(SessionType.SNS_FACEBOOK, "hello", _base);
				break;
			}
		} else if (state == SessionState.CLOSED) {
			Log.d("gaiasocial", "logged out");
			logoutSuccess();

		} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
			// user clicked cancel
			Log.d("gaiasocial", "login failed");
			loginCancelled();

		}

	}

	/**
	 * Must be called from the Activity's own onActivityResult, so the SDK can finish a login or
	 * permission flow started with that Activity. Gaia setup and the /me fetch in gaiaConnect
	 * happen only when a session exists.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(_base.getActivity(),
					requestCode, resultCode, data);
			Gaia.initInstance(_base.getActivity());
			gaiaConnect();
		}

	}
	
	/**
	 * An unclosed session has its token cleared and stops being active, so the next login builds a
	 * new session. An already closed one is replaced by a new session whose cached token is then
	 * cleared.
	 */
	public void FacebookLogOut()
	{
		
		Session fbSession = Session.getActiveSession();
		if(fbSession != null)
		{
			Log.d("gaiasocial", "session is not null");
			if (!fbSession.isClosed()) 
			{
				   // If the session is open, close and clear the token information.
				   // This will result in a closed session and the cached tokens are cleared.
					fbSession.closeAndClearTokenInformation();					
					fbSession.close();
					Session.setActiveSession(null);
					
			}
			else 
			{
				// If the session is closed, create a new instance. 
				Session session = new Session(_base.getActivity());
				Session.setActiveSession(session);

				// Clear the token and close the session.
				session.closeAndClearTokenInformation();
			}
		}
		
		
	} 
	
	/**
	 * Unlike FacebookLogOut, this acts only on an opened session and leaves it set as the active
	 * session.
	 */
	public void ResetCachedLogin()
	{
		
		Session fbSession = Session.getActiveSession();
		if(fbSession != null)
		{
			Log.d("gaiasocial", "session is not null");
			if (fbSession.isOpened()) 
			{
				   // If the session is open, close and clear the token information.
				   // This will result in a closed session and the cached tokens are cleared.
					fbSession.closeAndClearTokenInformation();				
			}
		}
	}

	/**
	 * True only when an active session exists and is opened; a session still opening counts as
	 * logged out.
	 */
	public boolean isLoggedIn()
	{
		Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {
			
			return true;	
			
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Each open or restore request gets a new instance; all of them forward to
	 * onSessionStateChange, the one place that handles state changes.
	 */
	private class SNSCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	}

	
	/**
	 * Always returns 1. Keeps the stored interface.
	 */
	public static int postFBStatus(String message)
	{
		// Static entry point that posts through the shared instance using the _base already
		// stored, so an earlier call must have set it.
		getInstance().postMessage(SessionType.SNS_FACEBOOK,message,getInstance()._base);
		return 1;
	}

}
