/*
 * Shows a tool page in a WebView, loaded from a downloaded copy in the app's files directory when
 * one exists, otherwise from the copy bundled in the assets. onCreateView configures the WebView
 * and loads the page, and onActivityCreated later calls initViews, which starts a background
 * download of the remote tool page when the network type is non-zero. Links are never followed
 * inside the view: they open FetalMovementDetailActivity and the view returns to the local page.
 * In two-pane mode the first finished page slides the fragment's view, and any load error shows a
 * bundled 404 page.
 */
package com.selvebex.fetalMovement.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvebex.fetalMovement.FetalMovementDetailActivity;
import com.selvebex.fetalMovement.R;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.utils.NetWorkHelper;

public class CWebviewFragment extends Fragment {
	private WebView mWebView;
	private Context mContext;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Remote address of the tool page: the background download fetches it, and link handling
	 * treats it as the one URL that does not open the detail screen.
	 */
	private final String FETALMOVEMENT = "https://"+ UiConfig.getmServerapi()+"/fetalMovement/tool/index";
	/**
	 * Set true in initViews and cleared by the first onPageFinished that sees it, so the slide
	 * animation runs at most once per activity creation.
	 */
	private boolean mIsNeedAnimation = false;
	
	NetWorkHelper mHelper = new NetWorkHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		View view = mLayoutInflater.inflate(R.layout.main_activity_bottom_webview, container, false);
		mWebView = (WebView) view.findViewById(R.id.main_bottom_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
    	WebSettings mWebSettings = mWebView.getSettings();
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		
		mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setLightTouchEnabled(true);
        mWebSettings.setSupportZoom(true);
        mWebView.setHapticFeedbackEnabled(false);
        
        WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());

		this.loadURL();		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from navigating by itself: any other link opens
				// FetalMovementDetailActivity with the address in the "url" extra, and in every
				// case the view is reset to the local page through loadURL.
				if (!url.equals(FETALMOVEMENT)) {
					Intent intent = new Intent();
					intent.putExtra("url",url);
					intent.setClass(CWebviewFragment.this.getActivity(), FetalMovementDetailActivity.class);
					startActivity(intent);
				}
				loadURL();
				return true;
				
			}
			@Override 
			public void onPageFinished(WebView view, String url) {
				if(UiConfig.isUseTwoPane()&&mIsNeedAnimation){
					mIsNeedAnimation = false;
					try {
						Animation animation = AnimationUtils.loadAnimation(CWebviewFragment.this.getActivity(),R.anim.translate_to_right);
						CWebviewFragment.this.getView().startAnimation(animation);
					} catch (Exception e) {
						e.printStackTrace();
					}
			         
				}
			    super.onPageFinished(view, url); 
			} 
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				
				// Any load error replaces the page with the bundled 404 asset; nothing is retried.
				mWebView.loadUrl("file:///android_asset/404.html");
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// set before initViews: the download thread it starts reads mContext
		mContext = this.getActivity().getApplicationContext();
		initViews();
		super.onActivityCreated(savedInstanceState);
		
	}

	private void initViews() {
		int itype = mHelper.getNetworkType(getActivity());
		mIsNeedAnimation = true;
		// A network type of 0 skips the download, so loadURL keeps using whichever copy already
		// exists.
		if(itype != 0){
			SyncHTMLData();
		}
	}
	
	private void SyncHTMLData(){
		Thread thread=new Thread(new Runnable(){
			public void run(){
				try {
					String localUrl = CWebviewFragment.this.getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
					MyHTTPHelper.downloadFile(localUrl, FETALMOVEMENT, "app-tool", mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	/**
	 * Prefers the downloaded copy at <files dir>/app-tool.html and falls back to the page of the
	 * same name in the assets, so the tool still shows before any download has succeeded.
	 */
	private void loadURL(){
		String localUrl = this.getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
		boolean isExists = NetWorkHelper.fileIsExists(localUrl+"/"+"app-tool"+".html");
		if(isExists){
			mWebView.loadUrl("file://"+localUrl+"/"+"app-tool"+".html");
		}else{
			mWebView.loadUrl("file:///android_asset/"+"app-tool"+".html");
		}
	}
	
}
