/*
 * Checks the server for a newer app version. doInBackground runs off the UI thread, fetches a JSON
 * object and stores its androidVersion and androidApkUrl in mVersion and mDownloadUrl, returning
 * whether both are non-empty. onPostExecute then converts the installed versionName and the server
 * version with toFloatString, compares them as doubles, and calls one of two abstract hooks a
 * subclass implements. The constructor flag decides whether the version saved in UiConfig as
 * ignored suppresses the notice.
 */
package com.selvebex.fetalMovement.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.selvebex.fetalMovement.settings.UiConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class CheckUpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Built when each task is constructed, from the API host UiConfig holds at that moment.
	 */
	private final String CHECK_UPDATE_URL = "https://" + UiConfig.getmServerapi() + "/fetalMovement/get_version";
	protected String mDownloadUrl;
	protected String mVersion;
	private Context mContext;
	/**
	 * When true, a server version equal to UiConfig's ignored version is skipped.
	 */
	private Boolean mNeedCheckIgnore = true;

	public CheckUpdateAsyncTask(Context context, Boolean needCheckIgnore) {
		mContext = context;
		mNeedCheckIgnore = needCheckIgnore;
	}

	/**
	 * A helper function used to tell the online version String to float; each part after the
	 * first takes three digits, so 2.0.10 gives 2.000010, above 2.0.9 (2.000009)
	 * 
	 * @param version
	 *            in online version format
	 * @return version in float format
	 */
	private String toFloatString(String version) {

		// Every part after the first must parse as an int, or NumberFormatException reaches the
		// caller. A single part such as "3" yields "3.", which Double.parseDouble reads as 3.0.
		String result = "";
		String[] resultAll = version.split("[.]");
		for (int i = 0; i < resultAll.length; i++) {
			result += (i == 0) ? resultAll[i] : String.format("%03d", Integer.parseInt(resultAll[i]));
			if (i == 0) {
				result += ".";
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			try {
				PackageManager pm = mContext.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
				String version4Float = toFloatString(packageInfo.versionName);
				String ignoredVersion = toFloatString(UiConfig.getIgnoreUpdateVersion());
				// Comparing padded strings makes "2.0.3" and "2.0.03" both "2.000003", so they
				// match. When the check applies and the versions match, neither hook is called.
				if ((!mNeedCheckIgnore) || (!toFloatString(mVersion).equals(ignoredVersion))) {
					double cur = Double.parseDouble(version4Float);
					double target = Double.parseDouble(toFloatString(mVersion));
					// Installed 2.1 gives 2.001 and server 2.0.12 gives 2.000012, so the target is
					// lower and onNoNewVersionDetected runs.
					if (target > cur) {
						Log.d("Update", "New version detected, notice user to update");
						onNewVersionDetected();
					} else {
						onNoNewVersionDetected();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				onNoNewVersionDetected();
			}
		} else {
			onNoNewVersionDetected();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpGet httpGetVersion = new HttpGet(CHECK_UPDATE_URL);
		try {
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpResponse httpResponse = defaultHttpClient.execute(httpGetVersion);
			// Only a 200 response is parsed; any other status leaves both fields unset, so the
			// method returns false.
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
				String version = EntityUtils.toString(httpResponse.getEntity());
				JSONTokener jsonTokener = new JSONTokener(version);
				Object jsonObject = jsonTokener.nextValue();
				if (jsonObject != null && jsonObject instanceof JSONObject) {
					JSONObject jsonObj = (JSONObject) jsonObject;
					if (jsonObj != null) {
						// get throws JSONException when a key is absent, and the casts throw
						// ClassCastException when a value is not a JSON string; the catches below
						// absorb both.
						mVersion = (String) jsonObj.get("androidVersion");
						mDownloadUrl = (String) jsonObj.get("androidApkUrl");
					}

				}
			}
			defaultHttpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// any other failure simply means no update information
		}
		// Both values must be non-empty for true; a response carrying only one counts as no update
		// information.
		if (!TextUtils.isEmpty(mVersion) && !TextUtils.isEmpty(mDownloadUrl)) {
			return true;
		} else {
			return false;
		}
	}

	protected abstract void onNewVersionDetected();

	protected abstract void onNoNewVersionDetected();
}
