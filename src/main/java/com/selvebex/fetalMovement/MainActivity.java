/*
 * Hosts the app's main screen: it picks a one-pane or two-pane UI controller from UiConfig, gives
 * it the layout and the back key, and passes resume events to it. In one-pane mode it first runs a
 * background database check whose failure ends the process; otherwise it may open the welcome
 * screen. It registers with the Tencent XG push service and sends the returned token to the
 * register endpoint from a background task. On resume it opens WarmTimeActivity when a clicked
 * notification carries a protocol URL, and ten seconds after creation it refreshes remote settings
 * into UiConfig on a worker thread, at most once per server-given TTL.
 */
package com.selvebex.fetalMovement;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.ExtraInfo;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	private Context mContext;
	/**
	 * Each task field holds at most one live task; the helper methods below cancel a running one
	 * before starting its replacement.
	 */
	private KillAsynTask myKillAsyncTask;
	private RegistPushTask mRegistPushTask;
	/**
	 * Created on the main thread with the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();

	private PaneUIControler mUIControler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if(savedInstanceState!=null){
			System.err.println(savedInstanceState);
		}
		// In one-pane mode the database check starts before the controller is built; its result
		// may kill the process or open the welcome screen.
		if(!UiConfig.isUseTwoPane()){
			killSyncTask();
		}
		
		mContext = getApplicationContext();
		if (UiConfig.isUseTwoPane()) {
			mUIControler = new TwoPaneUIControler(this);
		} else {
			mUIControler = new OnePaneUIControler(this);
		}
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Delays the config fetch by ten seconds after creation; getConf itself moves the network
		// work off the UI thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getConf();
			}
		}, 10000);
		mUIControler.initUI();
		// On success the service hands back the device token, which registSyncTask sends to the
		// server.
		XGPushManager.registerPush(mContext.getApplicationContext(),
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						System.err.println("success");
						registSyncTask(data.toString());
					}

					// 失败回调
					@Override
					public void onFail(Object data, int errCode, String msg) {
						System.err.println("fail");
					}
				});
		String token = XGPushConfig.getToken(getApplicationContext());
		System.err.println(token);

		// 开启推送调试模式
		XGPushConfig.enableDebug(getApplicationContext(), true);

	}

	/**
	 * The fetch runs on a plain thread and only when the TTL, in seconds, has run out. Example:
	 * with ttl 3600 and the last fetch at time T in ms, a request is sent only once now passes T +
	 * 3,600,000.
	 */
	protected void getConf() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MyHTTPHelper mHelper = new MyHTTPHelper();
					long lastGetConfTime = UiConfig.getmLastgetConfTime();
					long tllTime = UiConfig.getmTtlTime();
					if ((1000 * tllTime + lastGetConfTime) < System
							.currentTimeMillis()) {
						// 更新
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("name",
								"value"));
						String resultConf = mHelper.createHttp(
								"https://api.app-service.example/fetalMovement/get_conf",
								nameValuePairs, mContext);
						if (resultConf != null) {
							// The body is URL-decoded before JSON parsing; inviteInfo, version and
							// server are read as strings and parsed again as nested JSON objects.
							resultConf = URLDecoder.decode(resultConf, "utf-8");
							JSONObject mJsonObject = new JSONObject(resultConf);
							String inviteInfo = mJsonObject
									.getString("inviteInfo");
							String verson = mJsonObject.getString("version");
							String server = mJsonObject.getString("server");
							int ttl = mJsonObject.getInt("ttl");
							// The TTL is stored before the nested objects are parsed, so a later
							// missing key still leaves the new TTL in place while the fetch time
							// stays old.
							UiConfig.setmTtlTime(ttl);
							JSONObject inviteInfoObject = new JSONObject(
									inviteInfo);
							UiConfig.setmInviteinfolink(inviteInfoObject
									.getString("link"));
							UiConfig.setmInviteinfotitle(inviteInfoObject
									.getString("title"));
							UiConfig.setmInviteinfotext(inviteInfoObject
									.getString("text"));
							JSONObject versonObject = new JSONObject(verson);
							UiConfig.setmServerVerson(versonObject
									.getString("androidVersion"));
							UiConfig.setmAndroidUrl(versonObject
									.getString("androidApkUrl"));
							JSONObject serverObject = new JSONObject(server);
							UiConfig.setmServerwww(serverObject
									.getString("www"));
							UiConfig.setmServerapi(serverObject
									.getString("api"));
							// Stamping the time last means any parse failure keeps the old
							// timestamp, so the next call fetches again.
							UiConfig.setmLastgetConfTime(System
									.currentTimeMillis());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();

	}

	/**
	 * If a check is still running it is cancelled with interruption and a new one started, so only
	 * the newest task reaches onPostExecute.
	 */
	private void killSyncTask() {
		if (myKillAsyncTask == null
				|| myKillAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
			myKillAsyncTask = new KillAsynTask();
			myKillAsyncTask.execute();
		} else {
			myKillAsyncTask.cancel(true);
			myKillAsyncTask = new KillAsynTask();
			myKillAsyncTask.execute();
		}
	}
	private void registSyncTask(String string) {
		if (mRegistPushTask == null
				|| mRegistPushTask.getStatus() != AsyncTask.Status.RUNNING) {
			mRegistPushTask = new RegistPushTask();
			mRegistPushTask.execute(string);
		} else {
			mRegistPushTask.cancel(true);
			mRegistPushTask = new RegistPushTask();
			mRegistPushTask.execute(string);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it instead of the one that first
		// created the activity.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
		mUIControler.onResume();
		// Returns the notification click that opened this activity, or null; its custom content
		// must be a JSON object whose type contains "protocol".
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
		if (click != null) {
			String customContent = click.getCustomContent();
			if (customContent != null && customContent.length() != 0) {
				try {
					JSONObject json = new JSONObject(customContent);
					if (json.getString("type").contains("protocol")) {
						String url = json.getString("protocol");
						// Keeps everything after the first "url=". Example: "a?url=b/c" gives
						// "b/c"; if "url=" is absent, indexOf gives -1 and the substring starts at
						// index 3.
						String finalurl = url.substring(url.indexOf("url=") + 4,
								url.length());
						Intent mIntent = new Intent();
						mIntent.setClass(getApplicationContext(),
								WarmTimeActivity.class);
						mIntent.putExtra("url", finalurl);
						startActivity(mIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Does not call super, so the controller alone decides whether the back key leaves the app.
	 */
	@Override
	public void onBackPressed() {
		mUIControler.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs the database check off the UI thread and reports "true" or "false" as a string to
	 * onPostExecute.
	 */
	class KillAsynTask extends AsyncTask<String, Void, String> {
		DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// "false", from a failed check or from any exception, ends the whole process;
			// otherwise the welcome screen opens only on the first entry.
			if (result.equals("false")) {
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				// 加载欢迎界面
				if (UiConfig.isFirstEntryApp()) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							WelcomeActivity.class);
					startActivity(intent);
				}
			}

		}

		@Override
		protected String doInBackground(String... params) {
			String resultString = "";
			try {
				// When the check fails, a record with key 3 and value 1 is written before the
				// result goes back to the UI thread.
				boolean flag = dbu.isHasInter();
				if (!flag) {
					resultString = "false";
					ExtraInfo mExtraInfo = new ExtraInfo();
					mExtraInfo.setExtra_key(3);// 3代表被退过一次
					mExtraInfo.setExtra_value(1);
					dbu.addDuedate(mExtraInfo);
				} else {
					resultString = "true";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception counts as a failed check, so it also leads to the process being
				// killed.
				resultString = "false";
			}
			return resultString;

		}

	}

	/**
	 * Sends the push token to the register endpoint; the response is only printed and the task
	 * always returns an empty string.
	 */
	class RegistPushTask extends AsyncTask<String, Void, String> {
		DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected String doInBackground(String... params) {
			String resultString = "";
			MyHTTPHelper myHTTPHelper = new MyHTTPHelper();
			List<NameValuePair> mList = new ArrayList<NameValuePair>();
			// The device ID from TelephonyManager is sent as the cid parameter next to the token
			// and the app identifier.
			String imei = getImei();
			NameValuePair mNameValuePair = new BasicNameValuePair(
					"app_identifier", "YOUR_APP_IDENTIFIER");
			NameValuePair mNameValuePairtoken = new BasicNameValuePair(
					"device_token", params[0]);
			mList.add(new BasicNameValuePair("cid", imei));
			mList.add(mNameValuePairtoken);
			mList.add(mNameValuePair);
			String result = myHTTPHelper.createHttp(
					"http://api.app-service.example/push/register", mList, mContext);
			if (result != null) {
				System.err.println( result);
			}
			return resultString;

		}

		private String getImei() {
			TelephonyManager mTelephonyMgr = (TelephonyManager) MainActivity.this
					.getSystemService(TELEPHONY_SERVICE);
			return mTelephonyMgr.getDeviceId();
		}

	}

}
