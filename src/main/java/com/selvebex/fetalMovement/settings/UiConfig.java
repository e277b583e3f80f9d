/*
 * Keeps a process-wide cache of app preferences in static fields. init loads every field from a
 * Settings store, getters return the cached copy, and each setter updates its field and then
 * writes the new value through to the store under the same key. init must run before any setter,
 * and before any getter is trusted to return stored rather than default values. The server host
 * fields cached here are also used to build request URLs in other classes.
 */
package com.selvebex.fetalMovement.settings;

import android.content.Context;

import com.selvebex.fetalMovement.R;

public class UiConfig {

	private static final String TAG = "UiConfig";
	private static final boolean DEBUG = false;
	
	/**
	 * Set by the last init call and held statically, so the passed Context stays reachable for the
	 * life of the process.
	 */
	private static Context mContext;

	/**
	 * These initializers are only the values seen before init; init overwrites every field below.
	 */
	private static long mLastCheckUpdateTime = 0;
	private static String mIgnoreUpdateVersion;
	private static boolean mIsFirstInter = true;
	/**
	 * Null until init runs; every setter writes through it, so calling a setter first throws
	 * NullPointerException.
	 */
	private static Settings mSettings = null;
	private static boolean mIsFirstEntryApp = true;
	private static boolean mIsFirstSetDuedate = true;
	private static boolean mIsFocusOneHour = true;
	/**
	 * Not persisted and has no setter: init reads it from the use_two_pane boolean resource, so it
	 * follows the device configuration.
	 */
	private static boolean mIsUseTwoPane = false;
	private static long mTtlTime = 0;
	private static String mServerVerson = "2.1";
	private static String mAndroidUrl = "http://app.babycare.example/apps/1/FetalMovement.apk";
	private static String mServerwww = "www.babycare.example";
	private static String mServerapi = "api.babycare.example";
	private static String mInviteinfotext;
	private static String mInviteinfotitle;
	private static String mInviteinfolink;
	private static long mLastgetConfTime = 0;
	private static long mLastAutoCloudSyncTime = 0;

	/**
	 * Synchronized on the class so concurrent init calls don't interleave their loads; the getters
	 * and setters are not synchronized.
	 */
	public static synchronized void init(Context context) {
		init(context, null);
	}

	/**
	 * A null settings falls back to the Settings singleton for this context. Each default passed
	 * below is what the matching getter returns when nothing has been stored yet.
	 */
	private static void init(Context context, Settings settings) {
		mContext = context;

		if (settings == null) {
			mSettings = Settings.getInstance(mContext);
		} else {
			mSettings = settings;
		}

		mIsFirstEntryApp = mSettings.getBoolean("key_first_entry_app", true);
		// Unlike the other keys, this one is read with the multi-process accessor, and
		// setmIsFirstInter writes with the matching put, so the two must stay paired.
		mIsFirstInter = mSettings.getMultiProcessBoolean("key_first_inter", true);
		mIsFirstSetDuedate = mSettings.getBoolean("key_first_setduedate", true);
		mIsFocusOneHour = mSettings.getBoolean("key_focusonehour", true);
		mLastCheckUpdateTime = mSettings.getLong("key_last_check_update_time", 0);
		mTtlTime = mSettings.getLong("key_ttl", 0);
		mIgnoreUpdateVersion = mSettings.getString("key_ignore_update_version", "2.0.3");
		mIsUseTwoPane = context.getResources().getBoolean(R.bool.use_two_pane);
		mServerVerson = mSettings.getString("key_server_verson", "2.3");
		mAndroidUrl = mSettings.getString("key_androidapk_url", "http://app.babycare.example/apps/1/FetalMovement.apk");
		mServerwww = mSettings.getString("key_server_www", "www.babycare.example");
		mServerapi = mSettings.getString("key_server_api", "api.babycare.example");
		mInviteinfotext = mSettings.getString("key_inviteinfo_text", "LISA孕表火爆预售中");
		mInviteinfotitle = mSettings.getString("key_inviteinfo_title", "LISA孕表火爆预售中");
		mInviteinfolink = mSettings.getString("key_inviteinfo_link", "www.babycare.example");
		mLastgetConfTime = mSettings.getLong("key_lastgetconf_time", 0);
		mLastAutoCloudSyncTime = mSettings.getLong("key_last_auto_cloud_sync_time", 0);
	}

	public static boolean isUseTwoPane() {
		return mIsUseTwoPane;
	}

	public static boolean isFirstEntryApp() {
		return mIsFirstEntryApp;
	}
	
	/**
	 * Every setter follows this order: update the cache, then persist under the same key init
	 * reads, so the key strings in a setter and in init must stay identical.
	 */
	public static void setFirstEntryApp(boolean value) {
		mIsFirstEntryApp = value;
		mSettings.putBoolean("key_first_entry_app", value);
	}

	public static boolean ismIsFirstSetDuedate() {
		return mIsFirstSetDuedate;
	}

	public static void setmIsFirstSetDuedate(boolean value) {
		mIsFirstSetDuedate = value;
		mSettings.putBoolean("key_first_setduedate", value);
	}

	public static boolean ismIsFocusOneHour() {
		return mIsFocusOneHour;
	}

	public static void setmIsFocusOneHour(boolean value) {
		mIsFocusOneHour = value;
		mSettings.putBoolean("key_focusonehour", value);
	}

	public static String getIgnoreUpdateVersion() {
		return mIgnoreUpdateVersion;
	}

	public static void setIgnoreUpdateVersion(String ignoreVersion) {
		mIgnoreUpdateVersion = ignoreVersion;
		mSettings.putString("key_ignore_update_version", ignoreVersion);
	}

	public static long getLastCheckUpdateTime() {
		return mLastCheckUpdateTime;
	}

	public static void setLastCheckUpdateTime(long lastCheckUpdateTime) {
		mLastCheckUpdateTime = lastCheckUpdateTime;
		mSettings.putLong("key_last_check_update_time", lastCheckUpdateTime);
	}

	public static long getmTtlTime() {
		return mTtlTime;
	}

	public static void setmTtlTime(long ttlTime) {
		mTtlTime = ttlTime;
		mSettings.putLong("key_ttl", ttlTime);
	}

	public static boolean ismIsFirstInter() {
		return mIsFirstInter;
	}

	public static void setmIsFirstInter(boolean value) {
		mIsFirstInter = value;
		mSettings.putMultiProcessBoolean("key_first_inter", value);
	}

	public static Settings getmSettings() {
		return mSettings;
	}

	/**
	 * Swaps the store without reloading: cached fields keep values read from the previous store
	 * until init runs again, while later setters write to the new one.
	 */
	public static void setmSettings(Settings setting) {
		mSettings = setting;
	}

	public static String getmServerVerson() {
		return mServerVerson;
	}

	public static void setmServerVerson(String version) {
		mServerVerson = version;
		mSettings.putString("key_server_verson", version);
	}

	public static String getmAndroidUrl() {
		return mAndroidUrl;
	}

	public static void setmAndroidUrl(String androidUrl) {
		mAndroidUrl = androidUrl;
		mSettings.putString("key_androidapk_url", androidUrl);
	}

	public static String getmServerwww() {
		return mServerwww;
	}

	public static void setmServerwww(String serverwww) {
		mServerwww = serverwww;
		mSettings.putString("key_server_www", serverwww);
	}

	public static String getmServerapi() {
		return mServerapi;
	}

	/**
	 * Only URLs built after this call see the new host; the static URL fields in FinalContext keep
	 * whatever host was cached when that class was loaded.
	 */
	public static void setmServerapi(String serverapi) {
		mServerapi = serverapi;
		mSettings.putString("key_server_api", serverapi);
	}

	public static String getmInviteinfotext() {
		return mInviteinfotext;
	}

	public static void setmInviteinfotext(String inviteinfotext) {
		mInviteinfotext = inviteinfotext;
		mSettings.putString("key_inviteinfo_text", inviteinfotext);
	}

	public static String getmInviteinfotitle() {
		return mInviteinfotitle;
	}

	public static void setmInviteinfotitle(String inviteinfotitle) {
		mInviteinfotitle = inviteinfotitle;
		mSettings.putString("key_inviteinfo_title", inviteinfotitle);
	}

	public static String getmInviteinfolink() {
		return mInviteinfolink;
	}

	public static void setmInviteinfolink(String inviteinfolink) {
		mInviteinfolink = inviteinfolink;
		mSettings.putString("key_inviteinfo_link", inviteinfolink);
	}

	public static long getmLastgetConfTime() {
		return mLastgetConfTime;
	}
	
	public static void setmLastgetConfTime(long time) {
		mLastgetConfTime = time;
		mSettings.putLong("key_lastgetconf_time", time);
	}

	public static long getLastAutoCloudSyncTime() {
		return mLastAutoCloudSyncTime;
	}

	public static void setLastAutoCloudSyncTime(long lastAutoCloudSyncTime) {
		mLastAutoCloudSyncTime = lastAutoCloudSyncTime;
		mSettings.putLong("key_last_auto_cloud_sync_time", lastAutoCloudSyncTime);
	}
	
	
}
