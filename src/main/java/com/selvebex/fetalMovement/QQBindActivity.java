/*
 * Links the signed-in app account to a QQ account. The activity opens the QQ authorization page in
 * a WebView and watches each navigation for a URL that carries an access_token. When one appears,
 * it starts a MyAsyncTask with that token. The task posts the token, together with the app
 * account's stored token, to the bind endpoint. If the server reports no error, it records the QQ
 * token and bind flag on the local user row, and it returns a status string that onPostExecute
 * turns into a toast before finishing the activity.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

/*绑定QQ的类*/
public class QQBindActivity extends Activity {
	// QQ登录授权页的地址
	private static final String QQloginUrl = "https://graph.qq.com/oauth2.0/authorize?response_type=token"
			+ "&client_id=QQ_BIND_CLIENT_ID&redirect_uri=http://www.service.example/oauth2/callback&scope=all";
	/**
	 * Sent as the client parameter of the bind request.
	 */
	private static final String client = "fetalMovement";
	private ImageButton settingqqlogin_top_ib;
	private MyAsyncTask myAsyncTask;
	ToastUtils tu = new ToastUtils();
	String qqcode = "";
	private Context mContext;
	/**
	 * Bind endpoint; doInBackground posts partner, client, bind, partner_token and oauth_token to
	 * it.
	 */
	private String bingURL = "https://api.service.example/account/partner_bind";
	/**
	 * partner and adding_token are assigned inside doInBackground, on the task's worker thread,
	 * just before the request is built.
	 */
	private String partner;
	private String adding_token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qqlogin);
		initViews();
		// Application context handed to MyHTTPHelper in doInBackground.
		mContext = getApplicationContext();
		WebView webView = (WebView) findViewById(R.id.qqwebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(QQloginUrl);
		// Single-pane layouts are locked to portrait; two-pane layouts keep their orientation.
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				if (url.contains("access_token")) {
					// The token lies between "access_token=" and the next "&": for
					// "...#access_token=ABC&expires_in=90", end points at the key's '=', last at
					// the '&', and the substring is "ABC".
					int start = url.indexOf("access_token=");
					int end = url.indexOf("=", start);
					int last = url.indexOf("&", start);
					String access_token = url.substring(end + 1, last);
					// A task still running for an earlier redirect is cancelled, so only the
					// newest token is bound.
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
						+ "&client_id=QQ_BIND_CLIENT_ID&redirect_uri=http://www.service.example/oauth2/callback&scope=all");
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
	 * Runs the bind request off the UI thread; execute() gets no parameters because the token
	 * comes in through the constructor.
	 */
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
		MyHTTPHelper httphelper = new MyHTTPHelper();
		private String mToken ;
		public MyAsyncTask(String token){
			super();
			mToken = token;
		}
		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Result strings come from doInBackground: "20009" when the QQ account is already
			// bound, "faild" for any other server error or exception, and "success" otherwise;
			// each case closes the activity.
			if (result.contains("20009")) {
				tu.showMytoastCenter(getApplicationContext(), "您的QQ账号已绑定过，请使用账号直接登录");
				finish();
			} else if(result.contains("faild")){
				tu.showMytoastCenter(getApplicationContext(), "绑定QQ账号时出错，请重试");
				finish();
			} else if(result.contains("success")){
				finish();
			}
		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String StringResult = "";
			String access_token = mToken;
			DataBaseUtil dbutil = new DataBaseUtil(getApplicationContext());
			// The bind request is authorised with the token of the user currently logged in
			// locally.
			UserInfo users = dbutil.findLoginUserInfo();
			adding_token = users.getCadding_token();
			partner = "qq";
			String bind = "1";
			List<NameValuePair> listNamePairs = new ArrayList<NameValuePair>();
			BasicNameValuePair bpair = new BasicNameValuePair("partner", partner);
			BasicNameValuePair cpair = new BasicNameValuePair("client", client);
			BasicNameValuePair dpair = new BasicNameValuePair("bind", bind);
			BasicNameValuePair epair = new BasicNameValuePair("partner_token", access_token);
			BasicNameValuePair fpair = new BasicNameValuePair("oauth_token", adding_token);
			listNamePairs.add(cpair);
			listNamePairs.add(bpair);
			listNamePairs.add(dpair);
			listNamePairs.add(epair);
			listNamePairs.add(fpair);
			String resultBind = httphelper.createHttp(bingURL, listNamePairs, mContext);
			try {
				JSONObject resultJson = new JSONObject(resultBind);
				// Any error_code makes the bind fail; 20009 is kept apart so the user can be told
				// to sign in with the account directly.
				if (resultJson.has("error_code")) {
					int errCode = resultJson.getInt("error_code");
					if (errCode == 20009) {// 已绑定过
						StringResult = "20009";
					} else {
						StringResult = "faild";
						Log.e("sss", "qqbind----error" + resultJson.getInt("error_code"));
					}
				} else {
					StringResult = "success";
					// Only the QQ fields are set on a fresh UserInfo, which then updates the row
					// with the logged-in user's id.
					UserInfo userinfo = new UserInfo();
					userinfo.setCqqname("");
					userinfo.setCqq_token(access_token);
					userinfo.setIsqq_bind(1);
					dbutil.updateQQBindInfobyid(userinfo, users.getIadding_id());
				}
			} catch (Exception e) {
				e.printStackTrace();
				StringResult = "faild";
			}
			return StringResult;
		}

	}

}
