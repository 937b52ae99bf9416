package com.pelnera.facebook;

import android.app.Activity;

/**
 * What SNSManager reports to. The game implements it and hands it in with each public entry point.
 */
public interface SNSInterface {

	Activity getActivity();

	void loginSuccess(String name, String id, String token);

	void logoutSuccess();

	void loginFailed();

	void fbLoginCancelled();

	void inviteStatus(SNSManager.FbDialogStatus status);

	/** The ids the invitation went to, separated by commas. */
	void listInvitedSuccess(String ids);

	/** The invitable friends, as {@code <invitables><user name="…">…</user></invitables>}. */
	void listInvitesSuccess(String invitables);

	void postStatus(SNSManager.FbDialogStatus status);
}
