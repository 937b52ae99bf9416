// Stand-in for the Facebook SDK's WebDialog: a real Dialog, without Facebook's page in it. dismiss()
// sends it (a request: a new "request" id and "to[i]" for each id of its "to" parameter; a feed
// story: a new "post_id"), cancel() cancels it, and showing it while the session isn't open fails.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		Builder(Context context, String action, Session session, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.session = session;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, "apprequests", session, parameters);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, "feed", session, parameters);
		}
	}

	private static long lastId = 1000;
	private final Builder builder;
	private boolean completed;

	private WebDialog(Builder builder) {
		super(builder.context);
		this.builder = builder;
	}

	@Override
	public void show() {
		if (builder.session == null || !builder.session.isOpened()) {
			complete(null, new FacebookException("the session is not open"));
			return;
		}
		super.show();
	}

	/**
	 * Unlike the SDK's dialog, whose values come back from Facebook's page, this stub reports
	 * success on every dismiss with made-up values: the next counter id (1001 first) and each
	 * comma-separated id of the to parameter.
	 */
	@Override
	public void dismiss() {
		Bundle values = new Bundle();
		String id = String.valueOf(++lastId);
		if (builder.action.equals("feed")) {
			values.putString("post_id", id);
		} else {
			values.putString("request", id);
			String to = builder.parameters.getString("to");
			String[] ids = to == null ? new String[0] : to.split(",");
			for (int i = 0; i < ids.length; i++) {
				values.putString("to[" + i + "]", ids[i]);
			}
		}
		complete(values, null);
		super.dismiss();
	}

	@Override
	public void cancel() {
		complete(null, new FacebookOperationCanceledException("the dialog was cancelled"));
		super.cancel();
	}

	private void complete(Bundle values, FacebookException error) {
		if (!completed) {
			completed = true;
			builder.listener.onComplete(values, error);
		}
	}
}
