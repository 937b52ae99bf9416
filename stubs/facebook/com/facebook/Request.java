// Stand-in for the Facebook SDK's Request: the Graph is not asked; each request is answered at once
// from a JSON file that maps graph paths to answers. Its path is the system property
// facebook.graph, by default stubs/facebook/graph.json. A path it lacks gives an error and no body.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final String graphPath;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				String me = response.getRawResponse();
				callback.onCompleted(me == null ? null : new GraphUser(me), response);
			}
		});
	}

	public void executeAsync() {
		callback.onCompleted(answer());
	}

	private Response answer() {
		String file = System.getProperty("facebook.graph", "stubs/facebook/graph.json");
		try {
			Object body = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).opt(graphPath);
			return body == null ? new Response(null, "unknown graph path " + graphPath) : new Response(body.toString(), null);
		} catch (Exception e) {
			return new Response(null, e.toString());
		}
	}
}
