// Stand-in for the Facebook SDK's Response: the answer to a Graph request, a body or an error.
package com.facebook;

public class Response {

	private final String rawResponse;
	private final String error;

	Response(String rawResponse, String error) {
		this.rawResponse = rawResponse;
		this.error = error;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	@Override
	public String toString() {
		return "{Response: " + (error != null ? "error: " + error : rawResponse) + "}";
	}
}
