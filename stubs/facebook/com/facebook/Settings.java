// Stand-in for the Facebook SDK's Settings. No Facebook app id is configured for the stand-in,
// which needs none.
package com.facebook;

public class Settings {

	public static String getApplicationId() {
		return null;
	}
}
