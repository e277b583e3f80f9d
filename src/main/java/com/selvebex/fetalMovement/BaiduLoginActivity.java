/*
 * Signs a user into the app with a Baidu account. A WebView shows Baidu's OAuth page, and the
 * access token cut from the intercepted redirect URL goes to MyAsyncTask. The task trades that
 * token at the partner login endpoint for an app token, then uses it to fetch the user's uid and
 * nickname. The user is stored locally as logged in with the Baidu binding recorded. This screen
 * and LoginActivity then close while pregnancy and due data sync on a background thread, and any
 * other result shows a toast and closes only this screen.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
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

public class BaiduLoginActivity extends Activity {

	private Context mContext;
	ToastUtils tu = new ToastUtils();

	private WebView baiduwebView;
	private final static String baiduUrl = "http://openapi.baidu.com/oauth/2.0/authorize?response_type=token&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=http://www.mama-app.example/oauth2/callback&scope=basic&display=mobile";
	private final static String codefortokenUrl = "https://openapi.baidu.com/oauth/2.0/token";
	private static final String partner_URL = "https://api.mama-app.example/account/partner_login";
	private static final String userBasic_Url = "https://api.mama-app.example/account/get_basic_account";

	private MyAsyncTask myAsyncTask;
	private ImageButton settingbaidulogin_top_ib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the enter transition used when this screen opens.
		overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		setContentView(R.layout.baidulogin);
		initViews();
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mContext = getApplicationContext();
		// Pages are fetched without the WebView cache, so the Baidu page is requested from the
		// network each time.
		baiduwebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		baiduwebView.getSettings().setJavaScriptEnabled(true);
		baiduwebView.loadUrl(baiduUrl);
		baiduwebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded here and true is returned, which keeps the OAuth flow
				// inside this WebView.
				view.loadUrl(url);
				// 获取百度令牌 并绑定
				if (url.contains("access_token")) {
					int index = url.indexOf("access_token=");
					// The token is the text after access_token= up to the next '&';
					// ...#access_token=abc&expires_in=10 gives abc. With no '&' after the token,
					// substring throws.
					String access_token = url.substring(url.indexOf("=", index) + 1, url.indexOf("&", index));
					// 获取uid 绑定到服务器
					if (myAsyncTask != null && myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						myAsyncTask.cancel(true);
					} else {
						myAsyncTask = new MyAsyncTask(access_token);
						myAsyncTask.execute();
					}

				}
				return true;
			}
		});
		settingbaidulogin_top_ib.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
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

	private void initViews() {
		baiduwebView = (WebView) findViewById(R.id.baiduwebView);
		settingbaidulogin_top_ib = (ImageButton) findViewById(R.id.settingbaidulogin_top_ib);
	}

	/**
	 * Catch Android Back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen with the same slide as the top button; false is
		// returned for every key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();

			overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			break;
		}

		return false;
	}

	/**
	 * 获取从百度登录得到的token 并登录
	 */
	class MyAsyncTask extends AsyncTask<Void, Void, String> {
		MyHTTPHelper httpHelper = new MyHTTPHelper();
		private String mToken;

		public MyAsyncTask(String mToken) {
			this.mToken = mToken;
		}

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {

			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the success marker reaches this branch; the error marker and the empty string
			// left by an early exception both take the toast branch.
			if (result.contains("success")) {
				BaiduLoginActivity.this.finish();
				// LoginActivity.instance must be set, because a successful Baidu login closes that
				// screen too.
				LoginActivity.instance.finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
				/***
				 * 初始化本地保存的数据
				 */
				new Thread(new Runnable() {
					@Override
					public void run() {
						SyncUtils mSync = new SyncUtils(getApplicationContext());
						mSync.syncPregnancy();
						mSync.syncDueData();
					}
				}).start();
			} else {
				tu.showMytoastCenter(getApplicationContext(), "百度登录出现异常");
				BaiduLoginActivity.this.finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String resultString = "";
			MyHTTPHelper myHTTPHelper = new MyHTTPHelper();
			try {
				// First request: trades the Baidu token, with the partner and client names, for
				// the app's own access_token.
				List<NameValuePair> BaiduListValuePairs = new ArrayList<NameValuePair>();
				BasicNameValuePair BasicCode_name_values = new BasicNameValuePair("partner_token", mToken);
				String partner = "baidu";
				BasicNameValuePair BASIC_partner_values = new BasicNameValuePair("partner", partner);
				BasicNameValuePair BasicClient_values = new BasicNameValuePair("client", "bleWatch");
				BaiduListValuePairs.add(BasicClient_values);
				BaiduListValuePairs.add(BASIC_partner_values);
				BaiduListValuePairs.add(BasicCode_name_values);
				String resultUser = myHTTPHelper.createHttp(partner_URL, BaiduListValuePairs, mContext);
				JSONObject resultUserJson = new JSONObject(resultUser);
				// 获取用户信息
				List<NameValuePair> getUserPairs = new ArrayList<NameValuePair>();
				// Second request: the app token from the first response fetches the basic account.
				// A response without access_token throws JSONException, and the task returns the
				// empty string.
				BasicNameValuePair BasicUser_Token = new BasicNameValuePair("oauth_token",
						resultUserJson.getString("access_token"));
				getUserPairs.add(BasicUser_Token);
				String userInfoResult = httpHelper.createHttp(userBasic_Url, getUserPairs, mContext);
				JSONObject mUserInfoBasic = new JSONObject(userInfoResult);
				// An error_code in the account response gives error, and nothing is written
				// locally.
				if (mUserInfoBasic.has("error_code")) {
					resultString = "error";
				} else {
					resultString = "success";
					// 保存数据到本地
					String uid = (String) mUserInfoBasic.get("uid");
					String nickname = (String) mUserInfoBasic.get("nickname");
					DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());
					UserInfo userInfo = new UserInfo();
					userInfo.setIadding_id(Integer.parseInt(uid));
					userInfo.setCnickname(nickname);
					userInfo.setCadding_token(resultUserJson.getString("access_token"));
					userInfo.setIslogin(1);
					
					// Runs before the current user's row is touched. The row for uid is then
					// updated with the new token if it exists, or inserted from userInfo.
					dbu.updateAllUserStatus();
					if (dbu.isLoginedByid(Integer.parseInt(uid))){
						//数据库中存在uid的user，更新为登录状态
						dbu.updateUserInfoisLogin(Integer.parseInt(uid), resultUserJson.getString("access_token"));
					}else{
						dbu.addUserInfochr(userInfo);// 添加用户信息到数据库
					}	
					// 用户登录成功，绑定baidu
					UserInfo userInfobaidu = new UserInfo();
					userInfobaidu.setCbaiduname(nickname);// 保存绑定的baidu用户名
					userInfobaidu.setCbaidu_token(mToken);
					userInfobaidu.setIsbaidu_bind(1);
					dbu.updateBDBindInfobyid(userInfobaidu, Integer.parseInt(uid));
				}
			} catch (Exception e) {
				// A failure before success is set leaves resultString empty, and onPostExecute
				// treats that as an error.
				e.printStackTrace();
			}
			return resultString;
		}

	}

}
