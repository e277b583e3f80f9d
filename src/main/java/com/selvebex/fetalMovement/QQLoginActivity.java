/*
 * Signs the user in to the app with a QQ account. The WebView shows the QQ authorization page, and
 * when a redirect URL holds an access_token, a MyAsyncTask exchanges it at the partner login
 * endpoint for the service's own token. The task then fetches the account's uid and nickname with
 * that token and writes them to the local database as the logged-in user, together with the QQ
 * binding. A progress dialog covers the task, and after a successful login a background thread
 * syncs pregnancy and due-date data.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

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
import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginActivity extends Activity {
	/**
	 * Authorization page using the token response type; its redirect carries access_token in the
	 * URL, which shouldOverrideUrlLoading extracts.
	 */
	private static final String QQloginUrl = "https://graph.qq.com/oauth2.0/authorize?response_type=token"
			+ "&client_id=QQ_LOGIN_CLIENT_ID&redirect_uri=http://www.service.example/oauth2/callback&scope=all";
	private static final String client = "fetalMovement";
	/**
	 * Exchanges the QQ token for the service's own access_token.
	 */
	private static final String partner_URL = "https://api.service.example/account/partner_login";
	/**
	 * Returns uid and nickname for a service oauth_token.
	 */
	private static final String userBasic_Url = "https://api.service.example/account/get_basic_account";
	private ImageButton settingqqlogin_top_ib;
	private MyAsyncTask myAsyncTask;
	private String partner;
	ToastUtils tu = new ToastUtils();
	String qqcode = "";
	private Context mContext;
	private String ShareName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qqlogin);
		initViews();
		mContext = getApplicationContext();
		WebView webView = (WebView) findViewById(R.id.qqwebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(QQloginUrl);
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every URL stays in this WebView; returning true tells the WebView the app
				// handled the navigation.
				view.loadUrl(url);
				if (url.contains("access_token")) {
					// For "...#access_token=XYZ&expires_in=90", start is the key's index, end its
					// '=' and last the first '&' after it, giving "XYZ".
					int start = url.indexOf("access_token=");
					int end = url.indexOf("=", start);
					int last = url.indexOf("&", start);
					String access_token = url.substring(end + 1, last);
					// Cancelling a running task keeps only one login in flight, for the newest
					// token.
					if(myAsyncTask !=null && myAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
						myAsyncTask.cancel(true);
					myAsyncTask = new MyAsyncTask(access_token);
					myAsyncTask.execute();
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				url.startsWith("https://graph.qq.com/oauth2.0/authorize?response_type=token"
						+ "&client_id=QQ_LOGIN_CLIENT_ID&redirect_uri=http://www.service.example/oauth2/callback&scope=all");
			}
		});

		settingqqlogin_top_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initViews() {
		settingqqlogin_top_ib = (ImageButton) this
				.findViewById(R.id.settingqqlogin_top_ib);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity; every key returns false, so none is marked as
		// consumed here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return false;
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
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
		/**
		 * Shown in onPreExecute and dismissed in onCancelled or onPostExecute.
		 */
		private ProgressDialog progressDialog;
		MyHTTPHelper httpHelper = new MyHTTPHelper();
		private String mToken ;

		public MyAsyncTask(String token){
			super();
			mToken = token;
		}
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(QQLoginActivity.this);
			progressDialog.show();
			if (isCancelled()) {
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Sync is meant only for the "success" result, which doInBackground returns solely at
			// the end of the full login path; failures return the empty string and only close the
			// dialog.
			if (result == "success") {
				// Sync runs on its own thread, after the database already holds the new logged-in
				// user.
				new Thread(new Runnable() {
					@Override
					public void run() {
						SyncUtils syncUtils = new SyncUtils(getApplicationContext());
						syncUtils.syncPregnancy();
						syncUtils.syncDueData();
					}
				}).start();
			}
		}
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String StringResult = "";
			MyHTTPHelper httphelper = new MyHTTPHelper();
			String access_token = mToken;
			try {
				List<NameValuePair> QQListValuePairs = new ArrayList<NameValuePair>();
				BasicNameValuePair apair = new BasicNameValuePair("partner_token",
						access_token);
				partner = "qq";
				BasicNameValuePair bpair = new BasicNameValuePair("partner", partner);
				BasicNameValuePair cpair = new BasicNameValuePair("client", client);
				QQListValuePairs.add(cpair);
				QQListValuePairs.add(bpair);
				QQListValuePairs.add(apair);
				// First call sends the QQ token plus partner and client; a reply without
				// error_code carries the service access_token.
				String resultQQ = httphelper.createHttp(partner_URL,
						QQListValuePairs, mContext);

				JSONObject jsob = new JSONObject(resultQQ);
				if (jsob.has("error_code")) {
					tu.showMytoastCenter(getApplicationContext(), "使用QQ登录失败");
				} else {
					// This service token becomes the oauth_token for the account lookup and is
					// stored as the user's adding token.
					String oauth_token = (String) jsob.get("access_token");
					List<NameValuePair> getUserPairs = new ArrayList<NameValuePair>();
					BasicNameValuePair bpair2 = new BasicNameValuePair(
							"oauth_token", oauth_token);
					getUserPairs.add(bpair2);
					String resultUser = httphelper.createHttp(userBasic_Url,
							getUserPairs, mContext);
					JSONObject jsoBasicUser = new JSONObject(resultUser);
					if (jsoBasicUser.has("error_code")) {
						tu.showMytoastCenter(getApplicationContext(), "通过ACCESS_TOKEN获取用户信息出错");
					} else {
						String uid = (String) jsoBasicUser.get("uid");// 获取account中的ID
						String nickname = (String) jsoBasicUser
								.get("nickname");
						DataBaseUtil dbu = new DataBaseUtil(
								getApplicationContext());
						UserInfo userinfo = new UserInfo();
						userinfo.setIadding_id(Integer.parseInt(uid));
						userinfo.setCnickname(nickname);
						userinfo.setCadding_token(oauth_token);
						userinfo.setIslogin(1);
						// updateAllUserStatus runs before the row for this uid is written;
						// isLoginedByid then chooses between updating the existing row's login
						// state and inserting userinfo.
						dbu.updateAllUserStatus();
						if (dbu.isLoginedByid(Integer.parseInt(uid))) {
							dbu.updateUserInfoisLogin(Integer.parseInt(uid), oauth_token);
						} else {
							dbu.addUserInfochr(userinfo);
						}
						// QQ nickname and QQ token are then recorded as bind info on the same
						// uid's row.
						UserInfo users = new UserInfo();
						users.setCqqname(nickname);
						users.setCqq_token(access_token);
						users.setIsqq_bind(1);
						dbu.updateQQBindInfobyid(users, Integer.parseInt(uid));
						StringResult = "success";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				tu.showMytoastCenter(getApplicationContext(), "使用QQ登录失败");
			}
			return StringResult;
		}
	}
}
