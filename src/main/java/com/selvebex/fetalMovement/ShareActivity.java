/*
 * Shares a web page to WeChat using a link passed in the starting intent's "url" extra. Each of
 * two image buttons picks a destination: one runs MyAsyncShareTask for a chat session, the other
 * runs MyAsyncTask for the timeline. Both click paths first parse the title, description, page
 * address and thumbnail address out of the decoded link into shared fields. They then hand a page
 * message to a background task, which downloads the thumbnail, sends the request through the
 * IWXAPI created in onCreate and re-enables the clicked button.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.ToastUtils;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class ShareActivity extends Activity implements View.OnClickListener{
	private ImageButton share_center_rl_ib1,share_center_rl_ib2;
	private String url;
	private String mTitle;
	private String mDescription;
	private String mwebPageUrl;
	private String mUrlImage;
	/**
	 * App identifier passed both to createWXAPI and to registerApp; the two calls must get the
	 * same value.
	 */
	private static final String APP_ID = "YOUR_WX_APP_ID";
	
	private IWXAPI api;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		setContentView(R.layout.share);
		// Registration runs before the buttons are wired, so api is ready before any click can
		// reach a share task.
		regToWX();
		initViews();
		getMyIntent();
		if(!UiConfig.isUseTwoPane())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void getMyIntent() {
		Intent intent = this.getIntent();
		// When the extra is missing, url stays null, and the later decode in a share method
		// receives null.
		if(intent.getStringExtra("url")!=null)
			url = intent.getStringExtra("url");
	}

	private void initViews() {
		share_center_rl_ib2 = (ImageButton)findViewById(R.id.share_center_rl_ib2);
		share_center_rl_ib2.setOnClickListener(this);
		share_center_rl_ib1 = (ImageButton)findViewById(R.id.share_center_rl_ib1);
		share_center_rl_ib1.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_center_rl_ib1:
			// The button stays disabled until its task's onPostExecute re-enables it, so repeated
			// taps cannot queue overlapping shares from the same button.
			v.setEnabled(false);
			ShareFriend();
			break;
		case R.id.share_center_rl_ib2:
			v.setEnabled(false);
			ShareAll();
			break;
		default:
			break;
		}
		
	}
	private MyAsyncTask myAsyncTask;
	private MyAsyncShareTask myAsyncShareTask;
	/**
	 * Timeline share: parses the link, then runs MyAsyncTask, whose onPostExecute re-enables
	 * share_center_rl_ib2.
	 */
	private void ShareAll() {
		
		try {
			// parse title, description, page url and image url out of the share link
			String decode = URLDecoder.decode(url,"utf-8");
			System.err.println(decode);
			mTitle = decode.substring(decode.indexOf("title")+6,decode.indexOf("&description"));
			mDescription = decode.substring(decode.indexOf("&description")+13,decode.indexOf("&url=http"));
			mwebPageUrl = decode.substring(decode.indexOf("&url=http")+5,decode.indexOf("&image"));
			mUrlImage = decode.substring(decode.indexOf("&image")+7,decode.length());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Only the page address goes in here; the task fills in title, description and thumbnail.
		final WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = mwebPageUrl;
		final WXMediaMessage msg = new WXMediaMessage(webpage);
		
		// Both branches start a fresh task; a still-running one is first cancelled with
		// interruption.
		if(myAsyncTask !=null && AsyncTask.Status.RUNNING ==myAsyncTask.getStatus()){
			myAsyncTask.cancel(true);
			myAsyncTask = new MyAsyncTask();
			myAsyncTask.execute(msg);
		}else{
			myAsyncTask = new MyAsyncTask(); 
			myAsyncTask.execute(msg);
		}
	}

	/**
	 * Chat-session share: same parsing as ShareAll, but it runs MyAsyncShareTask, which re-enables
	 * share_center_rl_ib1.
	 */
	private void ShareFriend() {
		
		try {
			// parse title, description, page url and image url out of the share link
			String decode = URLDecoder.decode(url,"utf-8");
			mTitle = decode.substring(decode.indexOf("title")+6,decode.indexOf("&description"));
			mDescription = decode.substring(decode.indexOf("&description")+13,decode.indexOf("&url=http"));
			mwebPageUrl = decode.substring(decode.indexOf("&url=http")+5,decode.indexOf("&image"));
			mUrlImage = decode.substring(decode.indexOf("&image")+7,decode.length());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		final WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = mwebPageUrl;
		final WXMediaMessage msg = new WXMediaMessage(webpage);
		if(myAsyncShareTask !=null && AsyncTask.Status.RUNNING ==myAsyncShareTask.getStatus()){
			myAsyncShareTask.cancel(true);
			myAsyncShareTask = new MyAsyncShareTask();
			myAsyncShareTask.execute(msg);
		}else{
			myAsyncShareTask = new MyAsyncShareTask(); 
			myAsyncShareTask.execute(msg);
		}
	}
	
	/**
	 * Builds a request id from the type plus the current milliseconds, so "webpage" at 1000 ms
	 * gives "webpage1000"; a null type yields just the number.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}
	private void regToWX() {
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		
		api.registerApp(APP_ID);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The push click result is only printed. MobclickAgent.onResume here pairs with the
		// onPause call below.
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
		MobclickAgent.onResume(this);
		System.err.println(click);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Runs off the main thread because it opens a network stream to fetch the thumbnail.
	 */
	class MyAsyncTask extends AsyncTask<WXMediaMessage, Void, Void>{
		@Override
		protected void onPreExecute() {
			if(isCancelled()){
				
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			share_center_rl_ib2.setEnabled(true);
		}

		@Override
		protected Void doInBackground(WXMediaMessage... params) {
			// These shared fields are read when the task runs, so they hold whatever the latest
			// parse stored.
			params[0].title = mTitle;
			params[0].description = mDescription;
			try {
				// The thumbnail must download and decode before anything is sent. A
				// MalformedURLException or an IOException skips the send, and only the IOException
				// path shows a toast.
				InputStream in = new URL(mUrlImage).openStream();
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				params[0].thumbData = Util.bmpToByteArray(bmp, true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = params[0];
				// Timeline scene; MyAsyncShareTask differs only in using the session scene and
				// re-enabling the other button.
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				new ToastUtils().showMytoastCenter(getApplicationContext(), "分享失败，请重试");
			}
			return null;
		}
	}
	
	class MyAsyncShareTask extends AsyncTask<WXMediaMessage, Void, Void>{
		@Override
		protected void onPreExecute() {
			if(isCancelled()){
				
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			share_center_rl_ib1.setEnabled(true);
		}

		@Override
		protected Void doInBackground(WXMediaMessage... params) {
			params[0].title = mTitle;
			params[0].description = mDescription;

			try {
				InputStream in = new URL(mUrlImage).openStream();
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				params[0].thumbData = Util.bmpToByteArray(bmp, true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = params[0];
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				new ToastUtils().showMytoastCenter(getApplicationContext(), "分享失败，请重试");
			}
			return null;
		}
	}
}
