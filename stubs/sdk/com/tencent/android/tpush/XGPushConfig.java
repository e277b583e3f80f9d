package com.tencent.android.tpush;

import android.content.Context;

/**
 * Stand-in for the XG push SDK's configuration: the device token that registerPush handed out.
 */
public class XGPushConfig {

	static final String PREFS = "xg_push_stand_in";

	public static String getToken(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
	}

	public static void enableDebug(Context context, boolean debug) {
	}

}
