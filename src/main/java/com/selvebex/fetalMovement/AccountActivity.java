/*
 * Shows the logged-in user's nickname and whether QQ and Baidu are bound, opens the matching bind
 * screen for a service that is not bound, and logs out. UserAsyncTask loads the user off the main
 * thread on every resume and stores it in the user field, and the click handlers read that field,
 * so coming back from a bind screen redisplays the new state. Logout marks users as not logged in
 * in the database, and the screen closes only after that write.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.UserInfo;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.umeng.analytics.MobclickAgent;

/**
 * 账号界面：昵称、QQ和百度的绑定状态、绑定入口和退出登录
 */
public class AccountActivity extends Activity {
	private TextView name;
	private TextView qq;
	private TextView baidu;
	/** 当前登录的用户，onResume时重新读取 */
	private UserInfo user = new UserInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		if (!UiConfig.isUseTwoPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		name = (TextView) findViewById(R.id.settingaccountname);
		qq = (TextView) findViewById(R.id.accountqq_tx2);
		baidu = (TextView) findViewById(R.id.accountbaidu_tx2);
		findViewById(R.id.accounttop_ima).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}
		});
		qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A bind flag of exactly 1 means bound, so a tap on a bound service does nothing
				// and every other value opens the bind screen.
				if (user.getIsqq_bind() != 1) {
					startActivity(new Intent(AccountActivity.this, QQBindActivity.class));
				}
			}
		});
		baidu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.getIsbaidu_bind() != 1) {
					Intent intent = new Intent(AccountActivity.this, BaiduBindActivity.class);
					// The token and id come from the last loaded user, so a tap made before
					// UserAsyncTask finishes sends whatever the initial UserInfo holds.
					intent.putExtra("addingToken", user.getCadding_token());
					intent.putExtra("addingID", user.getIadding_id());
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.accountbottom_ly).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new LogoutAsyncTask().execute();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reloading on every resume, not only in onCreate, is what refreshes the bind labels after
		// a bind screen closes.
		new UserAsyncTask().execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 读取登录用户并显示 */
	class UserAsyncTask extends AsyncTask<Void, Void, UserInfo> {
		@Override
		protected UserInfo doInBackground(Void... params) {
			return new DataBaseUtil(getApplicationContext()).findLoginUserInfo();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			// The field is replaced on the main thread, and the labels follow the same rule as the
			// click handlers, where 1 means bound.
			user = result;
			name.setText(result.getCnickname());
			qq.setText(result.getIsqq_bind() == 1 ? getString(R.string.accountbinding) : getString(R.string.accountnotbinding));
			baidu.setText(result.getIsbaidu_bind() == 1 ? getString(R.string.accountbinding) : getString(R.string.accountnotbinding));
		}
	}

	/** 退出登录：所有用户置为未登录，然后关闭本页 */
	class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			new DataBaseUtil(getApplicationContext()).updateAllUserStatus();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closing waits for onPostExecute, so the logout write has finished before the screen
			// goes.
			finish();
			overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
		}
	}
}
