/*
 * Lazily created singleton over the default SharedPreferences plus a separate multi-process
 * preferences file, with typed getters and setters. On init it reads the version attribute of the
 * default_settings XML resource and compares it with the version stored in prefs. If they differ,
 * or on a master reset, it writes each listed default and the new version in one batched apply.
 * Entries flagged runtime keep any existing value unless it is a master reset. Getters fall back
 * to the caller's default on an empty key, uninitialized prefs or a stored value of another type.
 */
package com.selvebex.fetalMovement.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources.NotFoundException;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvebex.fetalMovement.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Settings {
	/**
	 * Gates most of the class's logging.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "Settings";
	private static final int NO_VERSION = -1;
	/**
	 * Built on the first getInstance or masterReset call and reused afterwards.
	 */
	private static Settings sInstance = null;
	protected Context mContext = null;

	private SharedPreferences mPrefs = null;
	/**
	 * Separate file opened with MODE_MULTI_PROCESS; only the MultiProcess getter and setter touch
	 * it.
	 */
	private SharedPreferences mMultiProcesPrefs = null;

	public static final String KEY_LAST_UPDATE_TIME = "key_last_check_update_time";
	public static final String KEY_LAST_AUTO_CLOUD_SYNC_TIME = "key_last_auto_cloud_sync_time";
	public static final String KEY_IGNORE_UPDATE_VERSION = "key_ignore_update_version";
	public static final String KEY_FIRST_INTER = "key_first_inter";
	public static final String KEY_FIRST_SETDUEDATE = "key_first_setduedate";
	public static final String KEY_FIST_ENTRY_APP = "key_first_entry_app";
	public static final String KEY_FOCUSONEHOUR = "key_focusonehour";

	public static final String KEY_TTL = "key_ttl";
	public static final String KEY_SERVER_VERSON = "key_server_verson";
	public static final String KEY_ANDROIDAPK_URL = "key_androidapk_url";
	public static final String KEY_SERVER_WWW = "key_server_www";
	public static final String KEY_SERVER_API = "key_server_api";

	public static final String KEY_INVITEINFO_TEXT = "key_inviteinfo_text";
	public static final String KEY_INVITEINFO_LINK = "key_inviteinfo_link";
	public static final String KEY_INVITEINFO_TITLE = "key_inviteinfo_title";

	public static final String KEY_LASTGETCONF_TIME = "key_lastgetconf_time";

	private static final String KEY_DEFAULT_SETTINGS_VERSION = "key_default_settings_version";

	/**
	 * Prefers the application context and falls back to the given one if that is null.
	 */
	protected Settings(Context context) {
		mContext = context.getApplicationContext();
		if (mContext == null) {
			mContext = context;
		}
	}

	/**
	 * Returns null for a null context; init, and with it the default-settings check, runs only
	 * when the instance is first created.
	 */
	public static synchronized Settings getInstance(Context context) {
		if (context == null) {
			if (DEBUG) {
				Log.i(TAG, "context is null");
			}
			return null;
		}

		if (sInstance == null) {
			sInstance = createInstance(context);
			if (sInstance != null) {
				sInstance.init();
			} else {
				if (DEBUG) {
					Log.i(TAG, "Create instance failed");
				}
			}
		}
		return sInstance;
	}

	/**
	 * If no instance exists it is created here, and masterReset's own init opens the prefs, so no
	 * earlier getInstance call is needed.
	 */
	public static synchronized void masterReset(Context context) {
		if (context == null) {
			if (DEBUG) {
				Log.i(TAG, "context is null");
			}
		} else {
			if (sInstance == null) {
				sInstance = createInstance(context);
			}
			if (sInstance != null) {
				sInstance.masterReset();
			} else {
				if (DEBUG) {
					Log.w(TAG, "Can not do master reset for sInstance is null");
				}
			}
		}
	}

	private static Settings createInstance(Context context) {
		return new Settings(context);
	}

	public void init() {
		init(mContext, false);
	}

	public void masterReset() {
		init(mContext, true);
	}

	/**
	 * Opens both preference files, then reads the resource version and applies defaults only when
	 * needed; everything goes through one editor so nothing is written until the final apply.
	 */
	protected void init(Context context, boolean isMasterReset) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mMultiProcesPrefs = mContext.getSharedPreferences(
				"multi_process_share",
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		boolean appliedOk = false;
		boolean firstTime = false;
		XmlResourceParser xppDefault = null;
		try {
			xppDefault = getDefaultSettingsParser();
			SettingsParser parser = new SettingsParser(xppDefault,
					isMasterReset);
			// Example: stored 3, resource 4 means the defaults are applied and 4 is stored; stored
			// 4, resource 4 without a reset writes nothing. If no version was ever stored, this
			// reads NO_VERSION (-1).
			int oldVersion = getSettingsversion();
			int newVersion = parser.getVersion();
			Log.e("oldVersion", String.valueOf(oldVersion));

			Log.e("newVersion", String.valueOf(newVersion));
			if (oldVersion != newVersion || isMasterReset) {
				if (DEBUG) {
					Log.v(TAG, "Applying default settings");
				}
				parser.apply(mPrefs, editor);
				editor.putInt(KEY_DEFAULT_SETTINGS_VERSION, newVersion);
				appliedOk = true;
				if (oldVersion == NO_VERSION) {
					// first run
					firstTime = true;
				}
			}
		} catch (SettingsException ex) {
			// A parse failure partway through leaves the editor uncommitted, so none of the
			// collected defaults or the version are saved.
			appliedOk = false;
			if (DEBUG) {
				Log.e(TAG, "Applying default settings failed", ex);
			}
		} catch (NotFoundException ex) {
			// A missing resource leaves prefs untouched and the stored version unchanged.
			if (DEBUG) {
				Log.i(TAG, "Settings resource not found", ex);
			}
		} finally {
			// Closed in finally so the resource parser is released on every path, including
			// exceptions.
			if (xppDefault != null) {
				xppDefault.close();
			}
		}
		// One apply commits the defaults and the version together, so the version never claims
		// defaults that were not written.
		if (appliedOk || firstTime) {
			editor.apply();
			if (DEBUG) {
				Log.v(TAG, "Settings committed");
			}
		}
	}

	/**
	 * Reads from the multi-process file; the default is returned for an empty key, before init, or
	 * if the stored value is not a boolean.
	 */
	public boolean getMultiProcessBoolean(String key, boolean defValue) {
		boolean res = defValue;
		if (!TextUtils.isEmpty(key) && mMultiProcesPrefs != null) {
			try {
				res = mMultiProcesPrefs.getBoolean(key, defValue);
			} catch (ClassCastException e) {
				if (DEBUG) {
					Log.w(TAG, "It is not a boolean setting item");
				}
			}
		}
		return res;
	}

	public void putMultiProcessBoolean(String key, boolean value) {
		Editor editor = mMultiProcesPrefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Same fallback pattern as the other getters: an empty key, null prefs or a type mismatch
	 * (ClassCastException) all yield defValue.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		boolean res = defValue;
		if (!TextUtils.isEmpty(key) && mPrefs != null) {
			try {
				res = mPrefs.getBoolean(key, defValue);
			} catch (ClassCastException e) {
				if (DEBUG) {
					Log.w(TAG, "It is not a boolean setting item");
				}
			}
		}
		return res;
	}

	/**
	 * apply updates the in-memory prefs at once and writes to disk in the background.
	 */
	public void putBoolean(String key, boolean value) {
		Editor editor = mPrefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public int getInt(String key, int defValue) {
		int res = defValue;
		if (!TextUtils.isEmpty(key) && mPrefs != null) {
			try {
				res = mPrefs.getInt(key, defValue);
			} catch (ClassCastException e) {
				if (DEBUG) {
					Log.w(TAG, "It is not a int setting item");
				}
			}
		}
		return res;
	}

	public void putInt(String key, int value) {
		Editor editor = mPrefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * A value stored as an int under this key is a type mismatch and returns defValue.
	 */
	public long getLong(String key, long defValue) {
		long res = defValue;
		if (!TextUtils.isEmpty(key) && mPrefs != null) {
			try {
				res = mPrefs.getLong(key, defValue);
			} catch (ClassCastException e) {
				if (DEBUG) {
					Log.w(TAG, "It is not a int setting item");
				}
			}
		}
		return res;
	}

	public void putLong(String key, long value) {
		Editor editor = mPrefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public String getString(String key, String defValue) {
		String res = defValue;
		if (!TextUtils.isEmpty(key) && mPrefs != null) {
			try {
				res = mPrefs.getString(key, defValue);
			} catch (ClassCastException e) {
				if (DEBUG) {
					Log.w(TAG, "It is not a string setting item");
				}
			}
		}
		return res;
	}

	public void putString(String key, String value) {
		Editor editor = mPrefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * Returns NO_VERSION when defaults have never been applied.
	 */
	protected synchronized int getSettingsversion() {
		return mPrefs.getInt(KEY_DEFAULT_SETTINGS_VERSION, NO_VERSION);

	}

	class SettingsException extends Exception {

	}

	XmlResourceParser getDefaultSettingsParser() {
		return mContext.getResources().getXml(R.xml.default_settings);
	}

	/**
	 * Reads a settings root carrying a version attribute and child setting elements, each with a
	 * key, an optional runtime flag and a text value.
	 */
	private class SettingsParser {
		private XmlPullParser mXpp;
		private int mVersion;
		private boolean mIsMasterReset = false;

		private SharedPreferences mPrefs;
		private Editor mEditor;

		private static final String TAG_SETTINGS = "settings";
		private static final String TAG_SETTING = "setting";

		private static final String ATTR_VERSION = "version";
		private static final String ATTR_KEY = "key";
		private static final String ATTR_RUNTIME = "runtime";

		public SettingsParser(XmlPullParser xpp, boolean isMasterReset)
				throws SettingsException {
			mXpp = xpp;
			mVersion = parseVersion();
			mIsMasterReset = isMasterReset;
		}

		/**
		 * Scans forward to the first settings start tag and parses its version. A missing or
		 * non-numeric attribute throws and becomes SettingsException, and with no settings tag the
		 * result is 0. The parser is left on that tag, so apply continues from there through the
		 * children.
		 */
		private int parseVersion() throws SettingsException {
			try {
				int eventType = mXpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (mXpp.getName().equals(TAG_SETTINGS)) {
							String version = mXpp.getAttributeValue(null,
									ATTR_VERSION);
							return Integer.parseInt(version);
						}
					}
					eventType = mXpp.next();
				}
			} catch (Exception ex) {
				throw new SettingsException();
			}
			return 0;
		}

		public int getVersion() {
			return mVersion;
		}

		/**
		 * Walks the remaining events and hands each setting's key, text and runtime flag to
		 * applySetting, writing through the shared editor rather than committing.
		 */
		public void apply(SharedPreferences prefs, SharedPreferences.Editor editor)
				throws SettingsException {
			mPrefs = prefs;
			mEditor = editor;
			try {
				int eventType = mXpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (mXpp.getName().equals(TAG_SETTING)) {
							String key = mXpp
									.getAttributeValue(null, ATTR_KEY);
							String runtime = mXpp.getAttributeValue(null,
									ATTR_RUNTIME);

							// Only a TEXT event directly after the start tag counts; an empty
							// element yields END_TAG and is skipped.
							if (mXpp.next() == XmlPullParser.TEXT) {
								String value = mXpp.getText();
								if (value != null) {
									try {
										// Boolean.parseBoolean returns false for a missing runtime
										// attribute, so such entries always overwrite.
										applySetting(key, value,
												Boolean.parseBoolean(runtime));
									} catch (IllegalArgumentException ex) {
										// A bad value for one key, including a
										// NumberFormatException, is logged and skipped while the
										// rest still apply.
										Log.w(TAG,
												"Illegal value in cmz: " + key
														+ " = " + value);
									}
								}
							}
						}
					}
					eventType = mXpp.next();
				}
			} catch (XmlPullParserException ex) {
				throw new SettingsException();
			} catch (IOException ex) {
				throw new SettingsException();
			} catch (RuntimeException ex) {
				// Any other runtime error, such as a setting without a key attribute reaching
				// key.equals, aborts the whole apply as SettingsException.
				throw new SettingsException();
			}
		}

		/**
		 * Maps each known key to its stored type; unknown keys are silently ignored.
		 */
		private void applySetting(String key, String value, boolean runtime)
				throws IllegalArgumentException {
			if (key.equals(KEY_FIST_ENTRY_APP)) {
				putBoolean(KEY_FIST_ENTRY_APP, value, runtime);
			} else if (key.equals(KEY_LAST_AUTO_CLOUD_SYNC_TIME)) {
				putLong(KEY_LAST_AUTO_CLOUD_SYNC_TIME, value, runtime);
			} else if (key.equals(KEY_IGNORE_UPDATE_VERSION)) {
				putString(KEY_IGNORE_UPDATE_VERSION, value, runtime);
			} else if (key.equals(KEY_FIRST_SETDUEDATE)) {
				putString(KEY_FIRST_SETDUEDATE, value, runtime);
			} else if (key.equals(KEY_FOCUSONEHOUR)) {
				putString(KEY_FOCUSONEHOUR, value, runtime);
			} else if (key.equals(KEY_LAST_UPDATE_TIME)) {
				putLong(KEY_LAST_UPDATE_TIME, value, runtime);
			} else if (key.equals(KEY_FIRST_INTER)) {
				putBoolean(KEY_FIRST_INTER, value, runtime);
			} else if (key.equals(KEY_TTL)) {
				putLong(KEY_TTL, value, runtime);
			} else if (key.equals(KEY_SERVER_VERSON)) {
				putString(KEY_SERVER_VERSON, value, runtime);
			} else if (key.equals(KEY_ANDROIDAPK_URL)) {
				putString(KEY_ANDROIDAPK_URL, value, runtime);
			} else if (key.equals(KEY_SERVER_WWW)) {
				putString(KEY_SERVER_WWW, value, runtime);
			} else if (key.equals(KEY_SERVER_API)) {
				putString(KEY_SERVER_API, value, runtime);
			} else if (key.equals(KEY_INVITEINFO_TEXT)) {
				putString(KEY_INVITEINFO_TEXT, value, runtime);
			} else if (key.equals(KEY_INVITEINFO_LINK)) {
				putString(KEY_INVITEINFO_LINK, value, runtime);
			} else if (key.equals(KEY_INVITEINFO_TITLE)) {
				putString(KEY_INVITEINFO_TITLE, value, runtime);
			} else if (key.equals(KEY_LASTGETCONF_TIME)) {
				putLong(KEY_LASTGETCONF_TIME, value, runtime);
			}

		}

		private void putAndCommitString(String prefKey, String value,
				boolean runtime, SharedPreferences preferences) {
			if (!runtime || !preferences.contains(prefKey) || mIsMasterReset) {
				Editor editor = preferences.edit();
				editor.putString(prefKey, value);
				editor.apply();
			}
		}

		/**
		 * A runtime string default is written only when the key is absent, or on a master reset.
		 */
		private void putString(String prefKey, String value, boolean runtime) {
			if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
				mEditor.putString(prefKey, value);
			}
		}

		private void putInt(String prefKey, String value, boolean runtime)
				throws IllegalArgumentException {
			if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
				// A non-numeric value throws NumberFormatException, which is an
				// IllegalArgumentException and is caught in apply.
				mEditor.putInt(prefKey, Integer.parseInt(value));
			}
		}

		private void putLong(String prefKey, String value, boolean runtime)
				throws IllegalArgumentException {
			if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
				mEditor.putLong(prefKey, Long.parseLong(value));
			}
		}

		private void putBoolean(String prefKey, String value, boolean runtime)
				throws IllegalArgumentException {
			// Stricter than Boolean.parseBoolean: only true or false in any letter case is
			// accepted, and any other text throws so apply logs and skips it.
			if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
				boolean b;
				if (value.equalsIgnoreCase("true")) {
					b = true;
				} else if (value.equalsIgnoreCase("false")) {
					b = false;
				} else {
					throw new IllegalArgumentException();
				}
				mEditor.putBoolean(prefKey, b);
			}
		}
	}
}
