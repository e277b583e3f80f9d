/*
 * Shows a page named by the incoming intent's "url" extra in a WebView. It prefers a downloaded
 * copy in the app's files directory and falls back to the bundled asset of the same name. When
 * getNetworkType reports a non-zero type, each page name shown is also downloaded in the
 * background from FinalContext.TOOLURL, so later loads pick up that file. Links the page follows
 * are resolved the same way, keeping any query string. Page script reaches a local database
 * through the object registered as "selvebex": saves and due-date lookups run on AsyncTasks and
 * answer by calling a script function by name. Back steps through WebView history until the first
 * page, then finishes with a slide animation.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.FinalContext;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.utils.NetWorkHelper;
import com.umeng.analytics.MobclickAgent;

import java.net.MalformedURLException;
import java.net.URL;

public class FetalMovementDetailActivity extends Activity {
	private Activity mActivity;
	private Context mContext;
	private WebView mWebView;
	private ImageButton maindetail_top_rl_center_ib, maindetail_top_rl_center_ib2;
	/**
	 * mUrlname is the page name being shown and the one SyncHTMLData downloads; firstIntentName is
	 * the starting page, used to decide when Back leaves the activity.
	 */
	private String mUrlname,firstIntentName,resend;
	NetWorkHelper mHelper = new NetWorkHelper();
	private DeleteAsynTask mDeleteAsynTask;
	private SaveAsynTask mSaveAsynTask;
	/**
	 * Names of script functions to call back with results; each field holds the name from the
	 * latest bridge call, so a reply goes to whichever name is stored when the task finishes.
	 */
	private String mPutBack,mGetBack,mGetDueDateBack,mKey;
	private FindDueDateAsynTask mFindDueDateAsynTask;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from
	 * JsObject.get run where the WebView may be touched; a message with what 0 stores its obj as
	 * resend.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				resend = (String) msg.obj;
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = getApplicationContext();
		overridePendingTransition(R.anim.translate_to_left,
				R.anim.translate_to_left_hide);
		setContentView(R.layout.fetalmovementdetail);
		initViews();
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 
	}

	private void initWebViews() {
		// Web database and app cache files go to this path; the suffix is appended with no
		// separator.
		String cacheDirPath = getCacheDir().getAbsolutePath() + "localfetalMovement";
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		WebSettings mWebSettings = mWebView.getSettings();

		mWebSettings.setBuiltInZoomControls(true);// 显示放大缩小
		mWebSettings.setLightTouchEnabled(true);
		mWebSettings.setSupportZoom(true); // 支持缩放
		mWebView.setHapticFeedbackEnabled(false);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");// 设置默认编码为UTF-8

		mWebSettings.setBuiltInZoomControls(true); // 显示放大缩小
		mWebSettings.setSupportZoom(true); // 支持缩放
		mWebView.setHapticFeedbackEnabled(false);

		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

		});
		// Exposes JsObject to page script as window.selvebex; only its methods marked
		// @JavascriptInterface are callable from script.
		mWebView.addJavascriptInterface(new JsObject(), "selvebex");
	}

	private void initViews() {
		mWebView = (WebView) findViewById(R.id.maindetail_bottom_webview);
		// getintent must run before loadURL, since loadURL builds the file path from mUrlname.
		getintent();
		initWebViews();
		loadURL();
		// A download starts only for a non-zero network type, and only after the load has been
		// issued, so it refreshes the file for later visits rather than this one.
		int itype = mHelper.getNetworkType(FetalMovementDetailActivity.this);
		if(itype!=0){
		SyncHTMLData();
		}
		
		mWebView.setWebViewClient(new WebViewClient() {
			// Sampled once when the client is created, so a later network change does not alter
			// whether followed links trigger downloads.
			int itype = mHelper.getNetworkType(FetalMovementDetailActivity.this.mActivity);

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String loadedUrl = "";
				try {
					String urlname = FetalMovementDetailActivity.getLastString(url);
					if (urlname.contains("?")) {
						mUrlname = urlname.substring(0, urlname.indexOf("?"));
						String ex = urlname.substring(urlname.indexOf("?"),
								urlname.length());
						loadedUrl = Uri.decode(ex);
					} else {
						mUrlname = urlname;
					}
					if(itype!=0){
						SyncHTMLData();
						}
					loadURL(loadedUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}	
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
						// Any load error shows the bundled 404 page, which the back handling
						// treats as a reason to finish.
						mWebView.loadUrl("file:///android_asset/404.html");
			}

		});


		maindetail_top_rl_center_ib2 = (ImageButton) findViewById(R.id.maindetail_top_rl_center_ib2);
		maindetail_top_rl_center_ib2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors onBackPressed so the on-screen button and the system Back key behave
				// alike.
				String urlNow = mWebView.getUrl() == null ? firstIntentName : mWebView.getUrl();
				if(urlNow.contains("?")){
					 urlNow = urlNow.substring(0, urlNow.indexOf("?"));
				}
				if (urlNow.contains("404.html")) {
					finish();
					overridePendingTransition(R.anim.translate_to_right,
							R.anim.translate_to_right_hide);
				} else if (!urlNow.contains(firstIntentName)) {
					mWebView.goBack();
				} else {
					finish();
					overridePendingTransition(R.anim.translate_to_right,
							R.anim.translate_to_right_hide);
				}
			}
		});

		maindetail_top_rl_center_ib = (ImageButton) findViewById(R.id.maindetail_top_rl_center_ib);
		if (maindetail_top_rl_center_ib != null) {
			maindetail_top_rl_center_ib
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), WarmTimeActivity.class);
								startActivity(intent);
						}
					});
		}
	}

	private void getintent() {

		Intent intent = getIntent();

		mUrlname = FetalMovementDetailActivity.getLastString(intent.getStringExtra("url"));

		firstIntentName = FetalMovementDetailActivity.getLastString(intent
				.getStringExtra("url"));

	}

	@Override
	public void onBackPressed() {
		String urlNow = mWebView.getUrl() == null ? firstIntentName : mWebView.getUrl();
		if(urlNow.contains("?")){
			 urlNow = urlNow.substring(0, urlNow.indexOf("?"));
		}
		if (urlNow.contains("404.html")) {
			finish();
			overridePendingTransition(R.anim.translate_to_right,
					R.anim.translate_to_right_hide);
		} else if (!urlNow.contains(firstIntentName)) {
			mWebView.goBack();
		} else {
			finish();
			overridePendingTransition(R.anim.translate_to_right,
					R.anim.translate_to_right_hide);
		}
	}
	//-------------------------------------------------umeng分析页面
		@Override
		protected void onResume() {
			super.onResume();
			// Analytics session timing; each onResume call is paired with the onPause call below.
			MobclickAgent.onResume(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}


	/**
	 * Downloads TOOLURL plus mUrlname into the files directory under the name mUrlname, reading
	 * mUrlname when the thread runs; failures are only printed, and the existing local or asset
	 * copy stays in use.
	 */
	private void SyncHTMLData() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String localUrl = FetalMovementDetailActivity.this.getApplicationContext().getFilesDir().getAbsolutePath();
					MyHTTPHelper.downloadFile(localUrl,FinalContext.TOOLURL + mUrlname, mUrlname,FetalMovementDetailActivity.this.mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * A still-running save is cancelled before the new one starts; a cancelled AsyncTask never
	 * reaches onPostExecute, so only the newest save reports back to script.
	 */
	private void SaveData(String value) {
		if (mSaveAsynTask != null) {
			if (mSaveAsynTask.getStatus() == AsyncTask.Status.RUNNING) {
				mSaveAsynTask.cancel(true);
				mSaveAsynTask = new SaveAsynTask();
				mSaveAsynTask.execute(value);
			} else {
				mSaveAsynTask = new SaveAsynTask();
				mSaveAsynTask.execute(value);
			}
		} else {
			mSaveAsynTask = new SaveAsynTask();
			mSaveAsynTask.execute(value);
		}
	}

	/**
	 * Loads mUrlname.html from the files directory when a downloaded copy exists, otherwise the
	 * bundled asset of that name; extre goes right after ".html", so it is either empty or begins
	 * with "?".
	 */
	private void loadURL(String extre) {
		String localUrl = FetalMovementDetailActivity.this.getApplicationContext().getFilesDir().getAbsolutePath();
		boolean isExists = NetWorkHelper.fileIsExists(localUrl + "/" + mUrlname
				+ ".html");
		if (isExists) {
			mWebView.loadUrl("file://" + localUrl + "/" + mUrlname + ".html"
					+ extre);
		} else {
			mWebView.loadUrl("file:///android_asset/" + mUrlname + ".html"	+ extre);
		}
	}

	/**
	 * Same lookup as loadURL(String), with no query appended.
	 */
	private void loadURL() {
		String localUrl = FetalMovementDetailActivity.this.getApplicationContext().getFilesDir().getAbsolutePath();
		boolean isExists = NetWorkHelper.fileIsExists(localUrl + "/" + mUrlname
				+ ".html");
		if (isExists) {
			mWebView.loadUrl("file://" + localUrl + "/" + mUrlname + ".html");
		} else {
			mWebView.loadUrl("file:///android_asset/" + mUrlname + ".html");
		}
	}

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

	private static String toJsStringContent(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<'
					|| c == '>' || c == '&' || c < 0x20 || c == '\u2028'
					|| c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	// ---------------------------------------------------------------- 数据库
	private void DeleteData(String key) {
		// Same replace-the-running-task pattern as SaveData; deletes send nothing back to script.
		if (mDeleteAsynTask != null) {
			if (mDeleteAsynTask.getStatus() == AsyncTask.Status.RUNNING) {
				mDeleteAsynTask.cancel(true);
				mDeleteAsynTask = new DeleteAsynTask();
				mDeleteAsynTask.execute(key);
			} else {
				mDeleteAsynTask = new DeleteAsynTask();
				mDeleteAsynTask.execute(key);
			}
		} else {
			mDeleteAsynTask = new DeleteAsynTask();
			mDeleteAsynTask.execute(key);
		}
	}
	
	/**
	 * Replaces any running lookup; its result goes to the function named in mGetDueDateBack.
	 */
	private void findDueDate() {
		if (mFindDueDateAsynTask != null) {
			if (mFindDueDateAsynTask.getStatus() == AsyncTask.Status.RUNNING) {
				mFindDueDateAsynTask.cancel(true);
				mFindDueDateAsynTask = new FindDueDateAsynTask();
				mFindDueDateAsynTask.execute();
			} else {
				mFindDueDateAsynTask = new FindDueDateAsynTask();
				mFindDueDateAsynTask.execute();
			}
		} else {
			mFindDueDateAsynTask = new FindDueDateAsynTask();
			mFindDueDateAsynTask.execute();
		}
	}

	/**
	 * Page script calls these methods on a background thread rather than the UI thread, so get
	 * posts its WebView work through mHandler and the others hand off to AsyncTasks.
	 */
	class JsObject {

		@JavascriptInterface
		public void put(String putValue, String putBack) {
			mPutBack = putBack;
			SaveData(putValue);
		}

		@JavascriptInterface
		public void get(final String key, final String getBack) {
			mGetBack = getBack;
			mKey = key;
			// The database read and the callback both run on the UI thread; on an exception its
			// text is passed to the callback in place of a value.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						DataBaseUtil dbu = new DataBaseUtil(mContext);
						String resultValue = dbu.findRecordByKey(key);
						mWebView.loadUrl("javascript:" + getBack + "('"
								+ toJsStringContent(resultValue) + "')");
					} catch (Exception e) {
						e.printStackTrace();
						mWebView.loadUrl("javascript:" + getBack + "('"
								+ toJsStringContent(e.toString()) + "')");
					}
				}
			});
		}

		@JavascriptInterface
		public void delete(String key) {
			DeleteData(key);
		}
		
		@JavascriptInterface
		public void getduedate(String getDueDateBack){
			mGetDueDateBack = getDueDateBack;
			findDueDate();
		}
	}

	class SaveAsynTask extends AsyncTask<String, Void, String> {
		Dialog dialog = null;

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it may call into the WebView.
			mWebView.loadUrl("javascript:" + mPutBack + "('"
					+ toJsStringContent(result) + "')");
		}

		@Override
		protected String doInBackground(String... params) {
			String resultString;
			try {
				DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());
				dbu.saveRecord(params[0]);
				resultString = "success";
			} catch (Exception e) {
				e.printStackTrace();
				resultString = "error";
			}
			return resultString;
		}
	}
	
	
	class FindDueDateAsynTask extends AsyncTask<String, Void, String> {
		Dialog dialog = null;

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Both branches make the same call; a failure reaches script as the exception text
			// followed by " error_log findDueDateError".
			if (result.contains("error_log")) {
				mWebView.loadUrl("javascript:" + mGetDueDateBack + "('"	+ toJsStringContent(result) + "')");
			} else {
				mWebView.loadUrl("javascript:" + mGetDueDateBack + "('"	+ toJsStringContent(result) + "')");
			}

		}

		@Override
		protected String doInBackground(String... params) {
			String resultString;
			try {
				DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());
				resultString =dbu.findDueDate();
			} catch (Exception e) {
				e.printStackTrace();
				resultString = e.toString()+" error_log"+" findDueDateError";
			}
			return resultString;
		}
	}
	
	

	class DeleteAsynTask extends AsyncTask<String, Void, String> {
		Dialog dialog = null;

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
			}
		}

		@Override
		protected void onPostExecute(String result) {

		}

		@Override
		protected String doInBackground(String... params) {
			// The empty result is ignored by onPostExecute.
			String resultString="";
			DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());
			dbu.deleteRecord(params[0]);
			return resultString;
		}
	}

}
