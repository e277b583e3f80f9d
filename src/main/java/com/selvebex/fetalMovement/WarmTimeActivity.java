/*
 * Hosts WarmTimeFragment in its own screen. onCreate puts a new fragment into the container,
 * starts a background task that updates the stored push time through DataBaseUtil, and wires the
 * top button. The top button and the system back key both read the URL of the shared web view. On
 * the bundled 404 page or the home page they close the activity with a slide-right animation;
 * elsewhere they reload the home page.
 */
package com.selvebex.fetalMovement;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

public class WarmTimeActivity extends FragmentActivity{
	private WarmTimeFragment mWarmTimeFragment;
	private ImageButton warmtime_top_ib;
	private RelativeLayout warmtime_top_rl;
	private String intentUrl;
	/**
	 * Home page address; it must equal the fragment's own Url exactly for the back logic to
	 * recognise the home page.
	 */
	private String Url = "http://"+UiConfig.getmServerwww()+"/fm/content?from=fm";
	private MyAsyncTask myAsyncTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warmtimenew);
		
		mWarmTimeFragment = new WarmTimeFragment();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.warmtimenew_fragmentcontainer, mWarmTimeFragment);
		
		// The database write runs on a background task, so onCreate does not wait for it.
		updatePushTime();
		
		transaction.commit();
		initViews();
		
		if(!UiConfig.isUseTwoPane())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void updatePushTime() {
		if(myAsyncTask !=null && AsyncTask.Status.RUNNING ==myAsyncTask.getStatus()){
			myAsyncTask.cancel(true);
			myAsyncTask = new MyAsyncTask();
			myAsyncTask.execute();
		}else{
			myAsyncTask = new MyAsyncTask(); 
			myAsyncTask.execute();
		}
	}

	private void initViews() {
		warmtime_top_ib = (ImageButton)findViewById(R.id.warmtime_top_ib);
		warmtime_top_ib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					goback();
				}
		});
		warmtime_top_rl = (RelativeLayout)findViewById(R.id.warmtime_top_rl);
		
	}
	
	
	protected void goback() {
		try{
			// A new fragment works here because its mWebView is static, so getWebViewUrl reads the
			// web view of the fragment already on screen.
			WarmTimeFragment warmTimeFragment = new WarmTimeFragment();
			String url = warmTimeFragment.getWebViewUrl();
			int hei = warmtime_top_rl.getHeight();
			System.err.println(hei);
			System.err.println(url);
			// 404.html is the asset the fragment loads on a page error; from there, back closes
			// the activity instead of reloading.
			if(warmTimeFragment.getWebViewUrl().contains("404.html")){
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}else if(Url.equals(url)){
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}else{
				// This is not history navigation: it loads the home Url. From any inner page, one
				// press returns home and a second press closes.
				warmTimeFragment.webViewGoBack();
				
			}
		}catch (Exception e) {
			// A null URL, such as before anything has loaded, throws on contains and ends here,
			// which also closes the activity.
			e.printStackTrace();
			finish();
			overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
		MobclickAgent.onResume(this);
		System.err.println(click);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	class MyAsyncTask extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			if(isCancelled()){
				
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());
			// Runs on a worker thread because it opens the database.
			dbu.updatePushTime();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			int hei = warmtime_top_rl.getHeight();
			System.err.println(hei);
			super.onPostExecute(result);
		}
		
	}
	
    @Override
    public void onBackPressed() {
    	// Same decision as goback, so the back key and the top button behave alike.
    	try{
			WarmTimeFragment warmTimeFragment = new WarmTimeFragment();
			String url = warmTimeFragment.getWebViewUrl();
			System.err.println(url);
			if(warmTimeFragment.getWebViewUrl().contains("404.html")){
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}else if(Url.equals(url)){
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}else{
				warmTimeFragment.webViewGoBack();
				
			}
		}catch (Exception e) {
			e.printStackTrace();
			finish();
			overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
		}
    }
}
