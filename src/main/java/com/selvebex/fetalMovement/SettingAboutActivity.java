/*
 * About screen with a back button and a website link. Tapping the link sends an ACTION_VIEW intent
 * so that whatever app handles http links opens the site. The screen uses the same slide
 * animations, portrait lock and Umeng session tracking as the other screens.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvebex.fetalMovement.settings.UiConfig;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于界面
 */
public class SettingAboutActivity extends Activity {

	//top上back返回键
	private ImageButton setting_top_back;
	//底部公司网址
	private TextView settingabout_bottom_companywebsite;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike the other screens, the slide-in animation is set after super.onCreate.
		this.overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		setContentView(R.layout.settingabout);
		initViews();
		// Stays in portrait unless the two-pane layout is active.
		if(!UiConfig.isUseTwoPane()){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
	}

	private void initViews(){
		setting_top_back = (ImageButton)findViewById(R.id.setting_top_back);
		setting_top_back.setOnClickListener( new OnClickListener() {	
			@Override
			public void onClick(View v) {
				SettingAboutActivity.this.finish();
				SettingAboutActivity.this.overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}
		});
		//点击网址，跳转到网页
		settingabout_bottom_companywebsite = (TextView)findViewById(R.id.settingabout_bottom_companywebsite);
		settingabout_bottom_companywebsite.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An implicit intent; the system picks the app that handles web links.
				Uri uri = Uri.parse("http://www.babyapp.example");
				Intent websiteintent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(websiteintent);
			}
		});
	}
	@Override
	public void onBackPressed() {
		// The back key mirrors the top back button, finishing with the slide-out-to-right
		// animation.
		finish();
		this.overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
