// Stand-in for the Facebook SDK's FacebookAuthorizationException: a login or permission was refused.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
