/*
 * Logs a user in by phone number and password in two network steps: first the credentials are
 * exchanged for an access token, then that token is used to fetch the account's uid and nickname.
 * On success the user is stored as the logged-in user, fetal-movement and due-date data are synced
 * on a background thread, and the screen closes. Any failure shows the same toast as empty fields.
 * The screen also links to registration, password recovery, QQ login and Baidu login.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.UserInfo;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.utils.SyncUtils;
import com.selvebex.fetalMovement.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 手机号登录界面，也是注册、找回密码、QQ和百度登录的入口
 */
public class LoginActivity extends Activity {
	private EditText phone;
	private EditText password;
	private Context mContext;
	private MyAsyncTask myAsyncTask;
	/** 当前页面实例，注册和百度登录成功后用它关闭本页 */
	public static LoginActivity instance = null;
	/**
	 * The token endpoint and the fixed password-grant parameters are sent with every login
	 * request; the account request goes to the second address with only the token.
	 */
	private static final String loginUrl = "https://api.app.example/oauth2/token";
	private static final String userBasic_Url = "https://api.service.example/account/get_basic_account";
	private static final String grant_type = "password";
	private static final String client_id = "YOUR_CLIENT_ID";
	private static final String client_secret = "YOUR_CLIENT_SECRET";
	/**
	 * One helper is shared by the empty-field check and the failed-login toast.
	 */
	ToastUtils tu = new ToastUtils();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settinglogin);
		// Set on each creation, so it refers to the most recently created LoginActivity even after
		// an earlier one has finished.
		instance = this;
		mContext = getApplicationContext();
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		phone = (EditText) findViewById(R.id.settinglogin_center_l1_et);
		password = (EditText) findViewById(R.id.settinglogin_center_l2_et);
		findViewById(R.id.settinglogintop_ib).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}
		});
		findViewById(R.id.settinglogin_center_l3_rl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty fields are rejected here, before any request, with the same toast as a
				// failed login.
				if (phone.getText().length() == 0 || password.getText().length() == 0) {
					tu.showMytoastCenter(getApplicationContext(), getString(R.string.settingloginfaild));
					return;
				}
				List<NameValuePair> loginValues = new ArrayList<NameValuePair>();
				loginValues.add(new BasicNameValuePair("grant_type", grant_type));
				loginValues.add(new BasicNameValuePair("client_secret", client_secret));
				loginValues.add(new BasicNameValuePair("client_id", client_id));
				loginValues.add(new BasicNameValuePair("password", password.getText().toString()));
				// The phone is sent as username with "+86" prepended, so typing "12345" sends
				// "+8612345".
				loginValues.add(new BasicNameValuePair("username", "+86" + phone.getText().toString()));
				// A tap while an earlier login is still running cancels that task, so only the
				// newest task reaches onPostExecute; a cancelled AsyncTask calls onCancelled
				// instead.
				if (myAsyncTask != null && myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					myAsyncTask.cancel(true);
				}
				myAsyncTask = new MyAsyncTask();
				myAsyncTask.execute(loginValues);
			}
		});
		startOnClick(R.id.settinglogin_regist, RegistActivity.class);
		startOnClick(R.id.settinglogin_center_l4_rl, LoginForgetPasswordActivity.class);
		startOnClick(R.id.loginmainqq, QQLoginActivity.class);
		startOnClick(R.id.loginmainbaidu, BaiduLoginActivity.class);
	}

	/** 点击id对应的控件时打开cls页面 */
	private void startOnClick(int id, final Class<?> cls) {
		findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, cls));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 登录取得token，再取账号信息，存为已登录用户。结果为"success"或""
	 */
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
		MyHTTPHelper httpHelper = new MyHTTPHelper();

		@Override
		protected void onPostExecute(String result) {
			// doInBackground returns "" on every failure and never null, so equals is never called
			// on null.
			if (result.equals("success")) {
				// 登录后同步胎动和预产期
				new Thread(new Runnable() {
					@Override
					public void run() {
						SyncUtils syncUtils = new SyncUtils(getApplicationContext());
						syncUtils.syncPregnancy();
						syncUtils.syncDueData();
					}
				}).start();
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			} else {
				tu.showMytoastCenter(getApplicationContext(), getString(R.string.settingloginfaild));
			}
		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String resultString = "";
			try {
				// Any exception here, whether from the network helper, JSON parsing or parseInt,
				// is caught below and leaves resultString as "", which onPostExecute treats as
				// failure.
				JSONObject loginJson = new JSONObject(httpHelper.createHttp(loginUrl, params[0], mContext));
				// Only a response without error_code is read for access_token; a response that has
				// it falls through and fails the login.
				if (!loginJson.has("error_code")) {
					String oauth_token = loginJson.getString("access_token");
					List<NameValuePair> getUserPairs = new ArrayList<NameValuePair>();
					getUserPairs.add(new BasicNameValuePair("oauth_token", oauth_token));
					JSONObject jsoBasicUser = new JSONObject(httpHelper.createHttp(userBasic_Url, getUserPairs, mContext));
					if (!jsoBasicUser.has("error_code")) {
						// uid is read with getString and then parsed, so both a JSON number and a
						// numeric string work; a non-numeric uid throws NumberFormatException and
						// the login fails.
						int uid = Integer.parseInt(jsoBasicUser.getString("uid"));
						DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());
						UserInfo userinfo = new UserInfo();
						userinfo.setIadding_id(uid);
						userinfo.setCnickname(jsoBasicUser.getString("nickname"));
						userinfo.setCadding_token(oauth_token);
						userinfo.setIslogin(1);
						// Every stored user is marked logged out first, so the user written next
						// is the one left marked as logged in.
						dbu.updateAllUserStatus();
						// A uid that is already stored is updated through updateUserInfoisLogin
						// with the new token; a new uid is inserted as the UserInfo built above,
						// with islogin 1.
						if (dbu.isLoginedByid(uid)) {
							dbu.updateUserInfoisLogin(uid, oauth_token);
						} else {
							dbu.addUserInfochr(userinfo);
						}
						resultString = "success";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultString;
		}
	}
}
