package com.selvebex.fetalMovement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.selvebex.fetalMovement.settings.UiConfig;

public class WarmTimeFragment extends Fragment{
	/**
	 * Static, so every instance, including ones never displayed, reads the most recently inflated
	 * WebView; WarmTimeActivity relies on this.
	 */
	private static WebView mWebView;
	private String intentUrl;
	private ImageButton mImageButton;
	private String Url = "http://"+UiConfig.getmServerwww()+"/fm/content?from=fm";
	private boolean mIsNeedAnimation = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.warmtime, container, false);
		
		// Order matters: intentUrl must be read before initViews picks the start address, and
		// initViews must set mWebView before webView installs the client.
		getintent(view);
		initViews(view);
		webView(view);
		
		return view;
	}
	
	private void getintent(View view){
		intentUrl = this.getActivity().getIntent().getStringExtra("url");
	}
	
	
	private void webView(View view) {
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The whole link, query included, goes to ShareActivity, which parses title,
				// description, url and image out of it.
				if(url.contains("adding://share/wx?")){
					Intent mIntent = new Intent();
					mIntent.putExtra("url", url);
					mIntent.setClass(WarmTimeFragment.this.getActivity().getApplicationContext(), ShareActivity.class);
					WarmTimeFragment.this.startActivity(mIntent);
				}else{
					view.loadUrl(url);
				}
				// Returning true in both branches keeps the WebView from navigating on its own;
				// ordinary links are loaded explicitly above.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					// mIsNeedAnimation is set in onActivityCreated and cleared here, so the slide
					// plays only for the first finished page.
					if(UiConfig.isUseTwoPane() && mIsNeedAnimation){
						WarmTimeFragment.this.getView().setVisibility(View.VISIBLE);
						mIsNeedAnimation = false;
						try{
							Animation animation = AnimationUtils.loadAnimation(WarmTimeFragment.this.getActivity(),
									R.anim.translate_to_right);
							WarmTimeFragment.this.getView().startAnimation(animation);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						WarmTimeFragment.this.getView().setVisibility(View.VISIBLE);
					}
					super.onPageFinished(view, url);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("message", "暖心时刻onPageFinished 空指针");
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// WarmTimeActivity checks for this asset's name to decide that back should close
				// the screen.
				view.loadUrl("file:///android_asset/404.html");
			}
		});
		
	}
	
	private void initViews(View view) {
		mWebView = (WebView) view.findViewById(R.id.webViewwarmtime);
		
		WebSettings webSettings = mWebView.getSettings();
		mWebView.getSettings().setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(false);	
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		
		if(intentUrl !=null)
			mWebView.loadUrl(intentUrl);
		else
			mWebView.loadUrl(Url);
		
		if(UiConfig.isUseTwoPane()){
			mImageButton = (ImageButton) view.findViewById(R.id.warmtime_top_ib_pad);
			mImageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// On the home page this pad button does nothing; elsewhere it steps back
					// through real history, unlike webViewGoBack.
					if(!mWebView.getUrl().equals(Url)){
						mWebView.goBack();
					}
				}
			});
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	public String getWebViewUrl(){
		return mWebView.getUrl();
	}
	/**
	 * Jumps to the home Url rather than stepping back through history.
	 */
	public void webViewGoBack(){
		mWebView.loadUrl(Url);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
			mIsNeedAnimation = true;
			// Kept invisible until onPageFinished shows it, so a page still loading is not
			// displayed.
			this.getView().setVisibility(View.INVISIBLE);

		super.onActivityCreated(savedInstanceState);
	}

}
