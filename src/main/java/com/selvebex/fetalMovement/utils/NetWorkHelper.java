package com.selvebex.fetalMovement.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network state and local file checks for the pages the app downloads.
 */
public class NetWorkHelper {

	/**
	 * Returns 0 with no connected network, else the connected network's type plus one.
	 */
	public int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Adding one keeps type 0 apart from "no network". Mobile (type 0) gives 1, and Wi-Fi
		// (type 1) gives 2.
		return info.getType() + 1;
	}

	/**
	 * Also true for a directory at that path.
	 */
	public static boolean fileIsExists(String path) {
		return new File(path).exists();
	}

}
