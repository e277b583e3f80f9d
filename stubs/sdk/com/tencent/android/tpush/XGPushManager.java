package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the XG push SDK (a push service that can't be had here). registerPush gives this
 * device a token, kept for XGPushConfig.getToken, and hands it to the callback. A clicked
 * notification opens an activity with its custom content in the intent extra
 * EXTRA_CUSTOM_CONTENT; onActivityStarted returns it once (a notification is clicked once: the
 * extra is then removed from the intent), else null.
 */
public class XGPushManager {

	public static final String EXTRA_CUSTOM_CONTENT = "xg_push_custom_content";

	public static void registerPush(Context context, XGIOperateCallback callback) {
		String token = XGPushConfig.getToken(context);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			context.getSharedPreferences(XGPushConfig.PREFS, Context.MODE_PRIVATE).edit()
					.putString("token", token).commit();
		}
		callback.onSuccess(token, 0);
	}

	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		String content = intent == null ? null : intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
		if (content != null) {
			intent.removeExtra(EXTRA_CUSTOM_CONTENT);
		}
		return content == null ? null : new XGPushClickedResult(content);
	}

}
