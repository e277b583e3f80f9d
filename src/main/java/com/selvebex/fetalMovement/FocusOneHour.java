/*
 * Runs a one-hour fetal movement counting session with a countdown clock. Each press of the count
 * button raises the raw press count. It raises the recorded count, and stores an "fm" row, only
 * when more than FinalContext.FIVEMIN ms have passed since mRecordTime. StartAsynTask writes one
 * Fm_Table_Pojo row per action ("start", "fm", "finish"), keyed by the current time. The "start"
 * task also loads the last stored movement time. The CustomDigitalClock counts down to the end of
 * the hour and swaps the visible buttons when it ends. The start time and both counters survive
 * recreation through the saved instance state.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.Fm_Table_Pojo;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.FinalContext;
import com.selvebex.fetalMovement.utils.TimeHelper;
import com.selvebex.fetalMovement.utils.TimeTransfer;
import com.selvebex.fetalMovement.views.CustomDigitalClock;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;

/**
 * 专注模式，1小时的胎动计数
 * 
 */
public class FocusOneHour extends Activity {
	/**
	 * Bundle keys for the four session values written in onSaveInstanceState and read back on
	 * recreation.
	 */
	private static final String STARTTIME = "starttime";
	private static final String TIME = "time";
	private static final String REALTIME = "realtime";
	private static final String RECORDTIME = "recordtime";
	private TextView focusonehour_top_rl_ll_tv2;
	private CustomDigitalClock focusonehour_top_rl_ll_tv3;
	private TextView focusonehour_top_rl_ll_tv4;
	private TextView focusonehour_top_rl_ll_tv5;
	private ImageButton focousonehour_bottom_rl_ll_ib1;
	private ImageButton focousonehour_bottom_rl_ll_ib2;
	private ImageButton focousonehour_bottom_rl_ll_ib3;
	/**
	 * Set when the activity is created, or to the saved start time when it is restored; the
	 * one-hour window and the start time shown both count from this.
	 */
	long mStartTime = System.currentTimeMillis();
	/**
	 * Movements counted under the spacing rule, shown in tv4.
	 */
	private int mRealtime = 0;
	/**
	 * Every press regardless of spacing, shown in tv5 as the actual record count.
	 */
	private int mPushTime = 0;
	/**
	 * Time of the last counted movement. It stays 0 until the start task loads a stored time or a
	 * press counts.
	 */
	private long mRecordTime = 0;
	/**
	 * One field is reused for the "start", "fm" and "finish" tasks, so launching a new task
	 * replaces the reference to the previous one.
	 */
	private StartAsynTask myStartAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.translate_to_left,
				R.anim.translate_to_left_hide);
		setContentView(R.layout.focusonehour);
		// InitViews runs first and sets the clock and start label from the freshly created
		// mStartTime. A restore below then overrides both.
		InitViews();

		if (savedInstanceState != null) {
			long startTime = savedInstanceState.getLong(STARTTIME);
			mStartTime = startTime;
			mPushTime = savedInstanceState.getInt(TIME);
			focusonehour_top_rl_ll_tv5
					.setText("实际记录" + String.valueOf(mPushTime) + "次");
			mRealtime = savedInstanceState.getInt(REALTIME);
			focusonehour_top_rl_ll_tv4.setText(String.valueOf(mRealtime));
			mRecordTime = savedInstanceState.getLong(RECORDTIME);
			// A restored session still inside its hour counts down to startTime + HOUR. An expired
			// one gets end time 0.
			if ((startTime + TimeHelper.HOUR) > System.currentTimeMillis()) {
				focusonehour_top_rl_ll_tv3
						.setEndTime(startTime + TimeHelper.HOUR);
				TimeTransfer t = new TimeTransfer();
				try {
					String stringTime1 = t.longToString(startTime,
							"yyyy-MM-dd HH:mm:ss").substring(11, 16);
					focusonehour_top_rl_ll_tv2.setText("开始时间：" + stringTime1);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				focusonehour_top_rl_ll_tv3.setEndTime(0);
			}
		} else {
			// Only a new session writes a "start" row; a restored one does not.
			StartSyncTask();
		}
		// 是否使用平板模式，如果不是，则锁定为竖屏
		if (UiConfig.isUseTwoPane() == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	private void StartSyncTask() {
		if (myStartAsyncTask != null
				&& myStartAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			myStartAsyncTask.cancel(true);
			myStartAsyncTask = new StartAsynTask();
			myStartAsyncTask.execute("start");
		} else {
			myStartAsyncTask = new StartAsynTask();
			myStartAsyncTask.execute("start");
		}
	}

	private void InitViews() {
		focousonehour_bottom_rl_ll_ib1 = (ImageButton) findViewById(R.id.focousonehour_bottom_rl_ll_ib1);
		focousonehour_bottom_rl_ll_ib1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving early after at least one press clears the focus flag in UiConfig.
				// Leaving with zero presses, or after the hour, leaves the flag unchanged. A
				// "finish" row is queued in every case.
				if ((mStartTime + TimeHelper.HOUR) > System.currentTimeMillis()) {
					if (mPushTime != 0) {
						UiConfig.setmIsFocusOneHour(false);
					}
				}
				finishSyncTask();
				FocusOneHour.this.finish();
				FocusOneHour.this.overridePendingTransition(
						R.anim.translate_to_right, R.anim.translate_to_right_hide);

			}
		});
		focusonehour_top_rl_ll_tv2 = (TextView) findViewById(R.id.focusonehour_top_rl_ll_tv2);
		focusonehour_top_rl_ll_tv4 = (TextView) findViewById(R.id.focusonehour_top_rl_ll_tv4);
		focusonehour_top_rl_ll_tv4.setText(String.valueOf(mRealtime));
		focusonehour_top_rl_ll_tv5 = (TextView) findViewById(R.id.focusonehour_top_rl_ll_tv5);
		focusonehour_top_rl_ll_tv3 = (CustomDigitalClock) findViewById(R.id.focusonehour_top_rl_ll_tv3);

		focousonehour_bottom_rl_ll_ib2 = (ImageButton) findViewById(R.id.focousonehour_bottom_rl_ll_ib2);
		focousonehour_bottom_rl_ll_ib2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mPushTime rises on every press. mRealtime rises only when the press comes
				// strictly more than FinalContext.FIVEMIN ms after mRecordTime. For example, with
				// mRecordTime at T and spacing F, a press at T + F is ignored and a press at T + F
				// + 1 counts, moves mRecordTime and writes an "fm" row.
				mPushTime += 1;
				focusonehour_top_rl_ll_tv5
						.setText("实际记录" + String.valueOf(mPushTime) + "次");
				long nowTime = System.currentTimeMillis();
				if (nowTime > (mRecordTime + Long.parseLong(FinalContext.FIVEMIN))) {
					mRecordTime = nowTime;
					mRealtime = mRealtime + 1;
					Animation mAnimationRight = AnimationUtils.loadAnimation(
							FocusOneHour.this, R.anim.scale);
					focusonehour_top_rl_ll_tv4
							.setAnimation(mAnimationRight);
					focusonehour_top_rl_ll_tv4
							.setText(String.valueOf(mRealtime));
					putFMSyncTask();
				}
			}

			private void putFMSyncTask() {
				// A task that is still running is cancelled with interrupt before the "fm" task
				// starts.
				if (myStartAsyncTask != null
						&& myStartAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					myStartAsyncTask.cancel(true);
					myStartAsyncTask = new StartAsynTask();
					myStartAsyncTask.execute("fm");
				} else {
					myStartAsyncTask = new StartAsynTask();
					myStartAsyncTask.execute("fm");
				}
			}

		});
		initStarttime();

		focousonehour_bottom_rl_ll_ib3 = (ImageButton) findViewById(R.id.focousonehour_bottom_rl_ll_ib3);
		focousonehour_bottom_rl_ll_ib3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FocusOneHour.this.finish();
				FocusOneHour.this.overridePendingTransition(
						R.anim.translate_to_right, R.anim.translate_to_right_hide);
				finishSyncTask();
			}

		});
		// A new session's countdown ends 100 ms before the hour mark, while restored sessions use
		// the full hour.
		focusonehour_top_rl_ll_tv3.setEndTime(mStartTime + TimeHelper.HOUR
				- 100);
		focusonehour_top_rl_ll_tv3
				.setClockListener(new CustomDigitalClock.ClockListener() {
					@Override
					public void timeEnd() {
						// Once time ends, the third button is shown and the count and early-exit
						// buttons are hidden.
						focousonehour_bottom_rl_ll_ib3.setVisibility(View.VISIBLE);
						focousonehour_bottom_rl_ll_ib2.setVisibility(View.GONE);
						focousonehour_bottom_rl_ll_ib1.setVisibility(View.GONE);
					}
				});
	}

	private void initStarttime() {
		TimeTransfer t = new TimeTransfer();
		try {
			// Characters 11 to 16 of "yyyy-MM-dd HH:mm:ss" are "HH:mm", so only the hour and
			// minute are shown.
			String stringTime = t.longToString(mStartTime, "yyyy-MM-dd HH:mm:ss")
					.substring(11, 16);
			focusonehour_top_rl_ll_tv2.setText("开始时间：" + stringTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		// Follows the same rule as the early-exit button: clear the flag only for an early exit
		// after at least one press, then queue "finish" and close.
		if ((mStartTime + TimeHelper.HOUR) > System.currentTimeMillis()) {
			if (mPushTime != 0) {
				UiConfig.setmIsFocusOneHour(false);
			}
		}
		finishSyncTask();
		FocusOneHour.this.finish();
		FocusOneHour.this.overridePendingTransition(R.anim.translate_to_right,
				R.anim.translate_to_right_hide);
	}

	private void finishSyncTask() {
		// Cancels any running task with interrupt, then always starts a "finish" task.
		if (myStartAsyncTask != null
				&& myStartAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			myStartAsyncTask.cancel(true);
			myStartAsyncTask = new StartAsynTask();
			myStartAsyncTask.execute("finish");
		} else {
			myStartAsyncTask = new StartAsynTask();
			myStartAsyncTask.execute("finish");
		}
	}
	/** 友盟 */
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



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the start time and all three counters so that a recreated activity resumes the
		// same session.
		outState.putLong(STARTTIME, mStartTime);
		outState.putInt(TIME, mPushTime);
		outState.putInt(REALTIME, mRealtime);
		outState.putLong(RECORDTIME, mRecordTime);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The start time is read into a local only. mStartTime was already set from the same
			// bundle in onCreate.
			long startTime = savedInstanceState.getLong(STARTTIME);
			mPushTime = savedInstanceState.getInt(TIME);
			focusonehour_top_rl_ll_tv5
					.setText("实际记录" + String.valueOf(mPushTime) + "次");
			mRealtime = savedInstanceState.getInt(REALTIME);
			focusonehour_top_rl_ll_tv4.setText(String.valueOf(mRealtime));
			mRecordTime = savedInstanceState.getLong(RECORDTIME);
			if ((startTime + TimeHelper.HOUR) > System.currentTimeMillis()) {
				focusonehour_top_rl_ll_tv3
						.setEndTime(startTime + TimeHelper.HOUR);
				TimeTransfer t = new TimeTransfer();
				try {
					String stringTime1 = t.longToString(startTime,
							"yyyy-MM-dd HH:mm:ss").substring(11, 16);
					focusonehour_top_rl_ll_tv2.setText("开始时间：" + stringTime1);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				focusonehour_top_rl_ll_tv3.setEndTime(0);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	class StartAsynTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals("fm")) {

			}

		}

		@Override
		protected String doInBackground(String... params) {
			String resultString = "";
			DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());
			if (params[0].equals("start")) {
				// Loads the last stored movement time so the five-minute spacing also holds across
				// sessions; this field is written on the background thread, and a later press
				// already counted on the UI thread is kept.
				mRecordTime = Math.max(mRecordTime, dbu.findLastFm_time());
			}
			// Every call writes one row whose value is the action name, including "start" and
			// "finish". The result is that name, or "error" if the write throws.
			resultString = params[0];
			try {
				Fm_Table_Pojo fPojo = new Fm_Table_Pojo();
				fPojo.setFm_key(System.currentTimeMillis());
				fPojo.setFm_value(params[0]);
				dbu.addFm(fPojo);
			} catch (Exception e) {
				e.printStackTrace();
				resultString = "error";
			}
			return resultString;
		}
	}

}
