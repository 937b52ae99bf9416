// Stand-in for the Facebook SDK's FacebookDialog, whose share dialog the Facebook app shows: here
// present() starts an activity whose Intent carries the name, the description and the link.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FacebookDialog {

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Intent intent = new Intent("com.facebook.platform.SHARE");

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			intent.putExtra("name", name);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			intent.putExtra("description", description);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			intent.putExtra("link", link);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, intent);
		}
	}

	private final Activity activity;
	private final Intent intent;

	private FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	// The stand-in presents every feature itself.
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return true;
	}

	public void present() {
		activity.startActivity(intent);
	}
}
