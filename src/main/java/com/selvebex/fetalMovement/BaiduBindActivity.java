/*
 * Lets a user who is already signed in to the app link a Baidu account to it. A WebView opens
 * Baidu's OAuth authorize page. When the redirect URL carrying access_token is intercepted, the
 * token goes to MyAsyncTask, which posts it to the partner bind endpoint along with the app token
 * from the launching Intent. On success the Baidu token and bind flag are written to the local
 * user row chosen by the Intent's id, and every task result closes the screen with the slide-right
 * animation. initIntent runs before any page loads, so the task can read addingtoken and addingID.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.UserInfo;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduBindActivity extends Activity {

	private Context mContext;
	/**
	 * App account token from the launching Intent's addingToken extra; it is sent as oauth_token
	 * when binding and stays null if the extra is absent.
	 */
	private String addingtoken;
	/**
	 * Local user id whose row receives the bind data; it stays 0 when the Intent has no
	 * addingToken, and defaults to 0 when addingID is missing.
	 */
	private int addingID;
	MyHTTPHelper httphelper = new MyHTTPHelper();
	ToastUtils tu = new ToastUtils();

	private WebView baiduwebView;
	private final static String baiduUrl = "http://openapi.baidu.com/oauth/2.0/authorize?response_type=token&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=http://www.mama-app.example/oauth2/callback&scope=basic&display=mobile";
	private final static String codefortokenUrl = "https://openapi.baidu.com/oauth/2.0/token";
	private static final String partner_URL = "https://api.mama-app.example/account/partner_login";
	private static final String userBasic_Url = "https://api.mama-app.example/account/get_basic_account";
	private static final String bingURL = "https://api.mama-app.example/account/partner_bind";

	/**
	 * Sent as the client field of the bind request.
	 */
	private static final String client = "bleWatch";// 客户端标识
	private MyAsyncTask myAsyncTask;
	private ImageButton settingbaidulogin_top_ib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidulogin);
		initViews();
		// Must run before the WebView can deliver a token, because the bind task reads the fields
		// set here.
		initIntent();
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The application context is kept for the HTTP helper, which is called off the UI thread
		// inside MyAsyncTask.
		mContext = getApplicationContext();
		baiduwebView.getSettings().setJavaScriptEnabled(true);
		baiduwebView.loadUrl(baiduUrl);
		baiduwebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation, including the redirect, is loaded in this same WebView and
				// true is returned, so the flow never leaves the screen.
				view.loadUrl(url);
				// 获取百度令牌 并绑定
				if (url.contains("access_token")) {
					int index = url.indexOf("access_token=");
					// Takes the text between the '=' of access_token= and the next '&'; for
					// ...#access_token=abc&expires_in=10 this gives abc. A '&' must follow the
					// token, otherwise substring receives -1 as its end and throws.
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

	private void initIntent() {
		Intent intent = getIntent();
		// Both fields are set only when the token extra exists.
		if (intent.getStringExtra("addingToken") != null) {
			addingtoken = intent.getStringExtra("addingToken");
			addingID = intent.getIntExtra("addingID", 0);
		}
	}

	private void initViews() {
		baiduwebView = (WebView) findViewById(R.id.baiduwebView);
		settingbaidulogin_top_ib = (ImageButton) findViewById(R.id.settingbaidulogin_top_ib);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so Umeng can record the session.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 绑定baidu
	 */
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
		MyHTTPHelper httphelp = new MyHTTPHelper();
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
			// Clears the WebView's session cookies before acting on the result, so a later Baidu
			// page in the app starts without that session.
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			// result is always one of the three markers set in doInBackground; 20009 means the
			// server reports this Baidu account as already bound.
			if (result.contains("20009")){
				tu.showMytoastCenter(getApplicationContext(), "您的百度账号已绑定过，请使用账号直接登录");
				BaiduBindActivity.this.finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}else if (result.contains("faild")) {
				tu.showMytoastCenter(getApplicationContext(), "绑定百度账号时出错，请重试");
				BaiduBindActivity.this.finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			} else if (result.contains("success")) {
				BaiduBindActivity.this.finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}
		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String resultString = "";
			try {
				String access_token = mToken;
				String partner = "baidu";
				String bind = "1";

				// Form fields: the app token as oauth_token, the Baidu token as partner_token, the
				// client id, the partner name and bind=1.
				List<NameValuePair> listNamePairs = new ArrayList<NameValuePair>();

				BasicNameValuePair BASIC_oauth_values = new BasicNameValuePair("oauth_token", addingtoken);
				BasicNameValuePair BASIC_partnertoken_values = new BasicNameValuePair("partner", partner);
				BasicNameValuePair BASIC_client_values = new BasicNameValuePair("client", client);
				BasicNameValuePair BASIC_bind_values = new BasicNameValuePair("partner_token", access_token);
				BasicNameValuePair BASIC_bindstatus_values = new BasicNameValuePair("bind", bind);
				listNamePairs.add(BASIC_oauth_values);
				listNamePairs.add(BASIC_bind_values);
				listNamePairs.add(BASIC_client_values);
				listNamePairs.add(BASIC_partnertoken_values);
				listNamePairs.add(BASIC_bindstatus_values);

				// Uses the outer activity's helper and context; any network, JSON or database
				// exception falls to the catch below and gives faild.
				String result = httphelper.createHttp(bingURL, listNamePairs, mContext);
				JSONObject mResultJson = new JSONObject(result);
				// Any error_code means the bind did not happen; the code is checked only to tell
				// an existing binding (20009) apart from other errors.
				if (mResultJson.has("error_code")) {
					if (mResultJson.getInt("error_code") == 20009) {
						resultString = "20009";
					} else {
						resultString = "faild";
						Log.e("sss", "baidubind----error" + mResultJson.getInt("error_code"));
					}
				} else {
					// 绑定成功 保存uid
					resultString = "success";
					UserInfo userInfo = new UserInfo();
					userInfo.setCbaiduname("");// 保存绑定的baidu用户名
					userInfo.setCbaidu_token(access_token);
					userInfo.setIsbaidu_bind(1);
					DataBaseUtil dbu = new DataBaseUtil(BaiduBindActivity.this);
					dbu.updateBDBindInfobyid(userInfo, addingID);
				}

			} catch (Exception e) {
				e.printStackTrace();
				resultString = "faild";
			}
			return resultString;
		}

	}

}
