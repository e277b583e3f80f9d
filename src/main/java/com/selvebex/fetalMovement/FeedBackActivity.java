/*
 * Collects feedback text and an optional contact from the user and hands them to a mail app as a
 * prefilled email. If the feedback is empty, a prompt is shown and the screen stays open.
 * Otherwise an ACTION_SENDTO mailto intent is started, and the screen finishes whether or not a
 * mail app was found. Back and the top back button both close the screen with the slide-right
 * animation.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selvebex.fetalMovement.settings.UiConfig;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户意见反馈
 */
public class FeedBackActivity extends Activity {

	private EditText mFeedBackContent;
	private EditText mContactAdress;
	private ImageButton settingfeedback_top_back;
	private ImageButton settingfeedback_top_submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The enter transition is set before the layout is shown.
		overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		setContentView(R.layout.feedback);
		initViews();
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void initViews() {
		mFeedBackContent = (EditText) findViewById(R.id.feedback_content);
		mContactAdress = (EditText) findViewById(R.id.feedback_address);
		settingfeedback_top_back = (ImageButton) findViewById(R.id.settingfeedback_top_back);

		settingfeedback_top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}
		});

		settingfeedback_top_submit = (ImageButton) findViewById(R.id.settingfeedback_top_submit);
		settingfeedback_top_submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String feedBackString = mFeedBackContent.getEditableText().toString();
				String contactAdress = mContactAdress.getEditableText().toString();
				// Feedback text is required; the contact field is optional.
				if (!TextUtils.isEmpty(feedBackString)) {
					if (TextUtils.isEmpty(contactAdress)) {
						// An empty contact is replaced by a placeholder, so the subject still
						// names a sender.
						contactAdress = "unkown user";
					}
					Intent sendEmailIntent = new Intent();
					// A mailto: URI with ACTION_SENDTO limits the choice to apps that handle email
					// addresses.
					sendEmailIntent.setAction(Intent.ACTION_SENDTO);// 使用系统能处理的机制
					Uri uri = Uri.parse("mailto:" + "feedback@mama-app.example");// 发送的邮箱地址
					sendEmailIntent.setData(uri);
					sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "FeedBack from: " + contactAdress);// 邮件主题
					// The body is the feedback text, then brand-model, then Android:release, each
					// on its own line.
					sendEmailIntent.putExtra(Intent.EXTRA_TEXT, feedBackString + "\n" + Build.BRAND + "-"
							+ Build.MODEL + "\n" + "Android:" + Build.VERSION.RELEASE);// 邮件内容
					try {
						startActivity(sendEmailIntent);// 系统邮件选择
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.nomail),
								Toast.LENGTH_LONG).show();
					} finally {
						// Finishes in both cases, without the slide animation used by the back
						// paths.
						FeedBackActivity.this.finish();
					}
				} else {
					Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.setting_feedback_advice),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
	}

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
}
