// Stand-in for the Facebook SDK's GraphUser: a person as the Graph answers it.
package com.facebook.model;

import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphUser {

	private final JSONObject json;

	public GraphUser(String rawResponse) {
		try {
			json = new JSONObject(rawResponse);
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
	}

	public String getId() {
		return json.optString("id");
	}

	public String getName() {
		return json.optString("name");
	}
}
