/*
 * Shows a dialog-style screen offering a newer app version, whose number and download address
 * arrive as the "version" and "download_url" intent extras. Download opens the address with a VIEW
 * intent, ignore records the version in UiConfig, and both then close the screen.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvebex.fetalMovement.settings.UiConfig;

public class NewVersionDialogActivity extends Activity {

	private String mNewVersion;
	private String mDownloadUrl;

	private TextView mContentText;
	private Button mDownloadButton;
	private Button mIgnoreButton;

	// 下载按钮响应事件，点击时打开新版本的下载链接
	private View.OnClickListener mDownloadButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(mDownloadUrl);
			intent.setData(content_url);
			startActivity(intent);
			finish();
		}
	};

	// 忽略按钮响应事件，记住用户忽略了的版本
	private View.OnClickListener mIgnoreButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!TextUtils.isEmpty(mNewVersion)) {
				UiConfig.setIgnoreUpdateVersion(mNewVersion);
			}
			finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();

		// Without extras both fields stay null, and the ignore button then records nothing because
		// it skips an empty version.
		if (extra != null) {
			mNewVersion = extra.getString("version");
			mDownloadUrl = extra.getString("download_url");
		}

		setContentView(R.layout.new_version_dialog_activity);

		initView(); // 初始化窗口控件

		// Only one-pane devices are locked to portrait, as in MainActivity.
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void initView() {
		mContentText = (TextView) findViewById(R.id.dialog_content_text);
		// With no version, the text view keeps whatever text the layout gives it.
		if (!TextUtils.isEmpty(mNewVersion)) {
			mContentText.setText(getString(
					R.string.str_new_version_detected_content, mNewVersion));
		}
		mDownloadButton = (Button) findViewById(R.id.btn_download);
		mDownloadButton.setOnClickListener(mDownloadButtonClickListener);

		mIgnoreButton = (Button) findViewById(R.id.btn_ignore);
		mIgnoreButton.setOnClickListener(mIgnoreButtonClickListener);
	}
}
