/*
 * Shows help pages in a WebView, starting with the page named "index". Each page name maps to a
 * downloaded file howto/howto_<name>.html in the app's files directory when present, otherwise to
 * the bundled asset howto/<name>.html. Followed links (when getNetworkType reports a non-zero
 * type) and a missing local index page start a background download from FinalContext.HOWTOURL into
 * that folder, so later loads use it. Back steps through history and finishes once the URL
 * contains "index".
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.FinalContext;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.utils.NetWorkHelper;
import com.umeng.analytics.MobclickAgent;

import java.net.MalformedURLException;
import java.net.URL;

public class FetalMovement_kl_Activity extends Activity {
	private Activity mActivity;
	private Context mContext;
	private WebView mWebView;
	private ImageButton settingfetalmovement_kl_top_back;
	NetWorkHelper mHelper = new NetWorkHelper();
	private String mUrlname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		 setContentView(R.layout.fetalmovement_kl);

		mActivity = this;
		mContext = getApplicationContext();

		// initViews runs before initWebViews assigns mWebView; this works only because its
		// listener reads mWebView at click time.
		initViews();

		initWebViews();

		loadURL();
		
		
		// Force portrait screen orientation on single-pane layouts.
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	}

	private void initWebViews() {
		mWebView = (WebView) findViewById(R.id.webView_kl);

		mWebView.getSettings().setJavaScriptEnabled(true);

		WebSettings mWebSettings = mWebView.getSettings();
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");//设置默认为utf-8
		mWebSettings.setBuiltInZoomControls(true);// 显示放大缩小
		mWebSettings.setLightTouchEnabled(true);
		mWebSettings.setSupportZoom(true); // 支持缩放
		mWebView.setHapticFeedbackEnabled(false);

		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setAllowFileAccess(true);

		mWebSettings.setSupportZoom(true); // 支持缩放
		mWebSettings.setBuiltInZoomControls(true); // 显示放大缩小

		// 启用DOM存储和数据库
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setDatabaseEnabled(true);

		

		mWebView.setWebChromeClient(new WebChromeClient());

		// Must be set before onCreate calls loadURL, which builds the path from it.
		mUrlname = "index";
		mWebView.setWebViewClient(new WebViewClient() {
			// Sampled once when the client is built, so later network changes do not affect
			// downloads on link clicks.
			int itype = mHelper.getNetworkType(FetalMovement_kl_Activity.this.mActivity);
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The last URL segment, query included, becomes the page name and is resolved
				// through the local or bundled copy rather than loaded as given; returning true
				// stops the WebView's own load.
				mUrlname = FetalMovement_kl_Activity.getLastString(url);
				if(itype!=0){
				SyncHTMLData();
				}
				loadURL();

				return true;
			}
		});

	}

	private void initViews() {
		settingfetalmovement_kl_top_back = (ImageButton) findViewById(R.id.settingfetalmovement_kl_top_back);
		settingfetalmovement_kl_top_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A null URL means nothing has loaded yet; any URL containing "index"
						// counts as the start page, so the button finishes there and steps back in
						// history elsewhere.
						if (mWebView.getUrl() == null || mWebView.getUrl().contains("index")) {
							finish();
							overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
						} else {
							mWebView.goBack();
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Same rule as the top back button.
		if (mWebView.getUrl() == null || mWebView.getUrl().contains("index")) {
			finish();
			overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
		} else {
			mWebView.goBack();
		}
	}

	// -------------------------------------------------umeng分析页面
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * With mUrlname "faq" this loads files/howto/howto_faq.html if present, else the asset
	 * howto/faq.html. When the index page has no local copy, a download starts after the asset
	 * load is issued, so the new copy appears on a later visit.
	 */
	private void loadURL() {
		String localUrl = FetalMovement_kl_Activity.this.getApplicationContext().getFilesDir().getAbsolutePath();
		boolean isExists = NetWorkHelper.fileIsExists(localUrl
				+ "/howto/" + "howto_" + mUrlname + ".html");

		if(mUrlname.equals("index")){
			isExists = NetWorkHelper.fileIsExists(localUrl
					+ "/howto/" + "howto_" +mUrlname + ".html");
		}
		if (isExists) {
			mWebView.loadUrl("file://" + localUrl + "/howto/" + "howto_" + mUrlname + ".html");
			if(mUrlname.equals("index")){
				mWebView.loadUrl("file://" + localUrl + "/howto/" + "howto_" +mUrlname + ".html");
			}
		} else {
			mWebView.loadUrl("file:///android_asset/howto/" + mUrlname + ".html");
			if(mUrlname.equals("index")){
				SyncHTMLData();
			}
		}
	}

	/**
	 * Saves HOWTOURL plus the page name as howto_<name> under files/howto, the path loadURL
	 * checks; mUrlname is read when the thread runs and failures are only printed.
	 */
	private void SyncHTMLData() {
		Thread threrd = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String localUrl = FetalMovement_kl_Activity.this.getApplicationContext().getFilesDir().getAbsolutePath();
					MyHTTPHelper.downloadFile(localUrl + "/howto", FinalContext.HOWTOURL + mUrlname, "howto_"+mUrlname, FetalMovement_kl_Activity.this.mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		threrd.start();
	}

	/**
	 * Same as FetalMovementDetailActivity.getLastString: the last "/" segment of the file part,
	 * query included, or null for an unparseable URL.
	 */
	public static String getLastString(String str) {
		URL url;
		String s = null;
		try {
			url = new URL(str);
		} catch (MalformedURLException e) {
			return s;
		}
		String[] splitStr = url.getFile().split("/");
		int len = splitStr.length;
		s = splitStr[len - 1];
		return s;
	}
}
