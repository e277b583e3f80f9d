/*
 * Lets the user pick a due date on an inline DatePicker limited to the range from now to now plus
 * FinalContext.YEARMIN ms, and shows the pick as yyyy-MM-dd text in a label. The confirm button
 * saves that label text through DataBaseUtil on a background MyAsyncTask, and a successful save
 * closes the screen. Whether a "duedate" extra was passed decides the mode. Without it, back and
 * the top button only show a toast, and a successful save also clears the first-entry flag in
 * UiConfig. With it, the picker and the label start at the passed date and the user may leave
 * freely. A managed dialog (showDialog, onCreateDialog, onDateSet) can also change the date fields
 * and the label.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.FinalContext;
import com.selvebex.fetalMovement.views.MyDateDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

/**
 * 进入app第一次询问设置时间的界面，可选日期为当前时间起280天内
 */
public class FirstSetDueDateActivity extends Activity implements
		View.OnClickListener {

	private DatePicker mDatePicker;
	/**
	 * The date fields feed both the label and the dialog. mMonth is zero-based as in Calendar, so
	 * every display adds one to it before padding.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * DuedateOk saves whatever this label holds, so every date change is written here in
	 * zero-padded yyyy-MM-dd form.
	 */
	private TextView settinglogin_center_l1_et_date;
	private ImageButton settinglogin_center_l1_ib;
	private ImageButton settingduedate_top_ib;
	/**
	 * Captured once when the activity is constructed. Both pickers use it as the lower bound and
	 * as the base of the upper bound.
	 */
	private Calendar now = Calendar.getInstance();
	/**
	 * Only updateDateDisplay reads and raises this. It goes from 0 to 1 only in the branch where a
	 * due date extra exists.
	 */
	private int times = 0;
	private MyAsyncTask myAsyncTask;
	/**
	 * Null on first run. When set, it must be zero-padded yyyy-MM-dd because InitDatePicker parses
	 * it at fixed offsets.
	 */
	private String intentDuedate;
	private static final int DATE_DIALOG_ID = 1;
	private static final int SHOW_DATAPICK = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.translate_to_left,
				R.anim.translate_to_left_hide);
		setContentView(R.layout.settingduedate);
		// getIntents must run before initViews and InitDatePicker, since both branch on
		// intentDuedate. initViews must come before InitDatePicker because it looks up
		// mDatePicker.
		getIntents();
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		initViews();
		// 是否使用平板模式，如果不是，则锁定为竖屏
		if (UiConfig.isUseTwoPane() == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		InitDatePicker();
		// This runs with times still 0, so a passed due date stays in the label instead of being
		// reset to today.
		setDateTime();
		settingduedate_top_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no stored due date the user cannot leave this way: the button only shows a
				// toast and the activity stays open.
				if (intentDuedate == null) {
					LayoutInflater inflater = (LayoutInflater) FirstSetDueDateActivity.this
							.getApplicationContext().getSystemService(
									LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.duedatetoast, null);
					// Toast的初始化
					Toast toast = new Toast(FirstSetDueDateActivity.this
							.getApplicationContext());
					toast.setGravity(Gravity.BOTTOM, 0, 251);
					toast.setView(view);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
				} else {
					FirstSetDueDateActivity.this.finish();
					FirstSetDueDateActivity.this
							.overridePendingTransition(
									R.anim.translate_to_right,
									R.anim.translate_to_right_hide);
				}
			}
		});
	}

	private void getIntents() {
		if (getIntent().getStringExtra("duedate") != null) {
			intentDuedate = getIntent().getStringExtra("duedate");
		}
	}

	private void InitDatePicker() {
		int Year = 0;
		int Month = 0;
		int Day = 0;

		// With no extra, the mMonth + 1 here is undone by Month - 1 below, so the picker opens on
		// today.
		if (intentDuedate == null) {
			Year = mYear;
			Month = mMonth + 1;
			Day = mDay;
		} else {
			// Parsing uses fixed offsets. For "yyyy-03-07", substring(5,7) gives 3 and
			// substring(8,10) gives 7, so the picker opens at month index 2, day 7.
			Year = Integer.valueOf(intentDuedate.substring(0, 4));
			Month = Integer.valueOf(intentDuedate.substring(5, 7));
			Day = Integer.valueOf(intentDuedate.substring(8, 10));
		}

		// Days before the captured now cannot be picked, and the upper limit is now plus
		// FinalContext.YEARMIN ms.
		mDatePicker.setMinDate(now.getTime().getTime());
		mDatePicker.setMaxDate(now.getTime().getTime()
				+ Long.valueOf(FinalContext.YEARMIN));
		mDatePicker.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the picker still handles it
				// itself.
				return false;
			}
		});
		mDatePicker.init(Year, Month - 1, Day,
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The month arrives zero-based, so monthOfYear 2 and dayOfMonth 7 give
						// "-03-07". Single digits get a leading zero to keep the label in
						// yyyy-MM-dd shape.
						StringBuilder setDate = new StringBuilder()
								.append(year)
								.append("-")
								.append(((monthOfYear + 1) < 10) ? "0"
										+ (monthOfYear + 1)
										: (monthOfYear + 1))
								.append("-")
								.append((dayOfMonth < 10) ? "0" + dayOfMonth
										: dayOfMonth);
						settinglogin_center_l1_et_date.setText(setDate);
					}
				});

	}

	private void initViews() {
		settingduedate_top_ib = (ImageButton) findViewById(R.id.settingduedate_top_ib);
		settinglogin_center_l1_et_date = (TextView) findViewById(R.id.settinglogin_center_l1_et_date);
		settinglogin_center_l1_ib = (ImageButton) findViewById(R.id.settinglogin_center_l1_ib);
		settinglogin_center_l1_ib.setOnClickListener(this);

		// 初始化选择时间的控件
		mDatePicker = (DatePicker) findViewById(R.id.setting_duedate_datepicker);

		// Seeds the label from today's fields or from the passed text. setDateTime later writes
		// the same value again.
		if (intentDuedate == null) {
			StringBuilder setDate = new StringBuilder()
					.append(mYear)
					.append("-")
					.append(((mMonth + 1) < 10) ? "0" + (mMonth + 1)
							: (mMonth + 1))
					.append("-").append((mDay < 10) ? "0" + mDay : mDay);
			settinglogin_center_l1_et_date.setText(setDate.toString());
		} else {
			settinglogin_center_l1_et_date.setText(intentDuedate);
		}

	}

	protected void updateDateDisplay() {
		StringBuilder setDate = new StringBuilder()
				.append(mYear)
				.append("-")
				.append(((mMonth + 1) < 10) ? "0" + (mMonth + 1)
						: (mMonth + 1))
				.append("-").append((mDay < 10) ? "0" + mDay : mDay);
		// In the no-extra case, both this branch and the later else branch build the same text
		// from the same fields.
		if (times == 0) {
			if (intentDuedate == null) {
				StringBuilder setDate2 = new StringBuilder()
						.append(mYear)
						.append("-")
						.append(((mMonth + 1) < 10) ? "0" + (mMonth + 1)
								: (mMonth + 1))
						.append("-")
						.append((mDay < 10) ? "0" + mDay : mDay);
				settinglogin_center_l1_et_date.setText(setDate2.toString());
			} else {
				settinglogin_center_l1_et_date.setText(intentDuedate);
				times++;
			}
		} else {
			settinglogin_center_l1_et_date.setText(setDate);
		}
	}

	/**
	 * 取当前日期并刷新显示
	 */
	private void setDateTime() {
		final Calendar c = Calendar.getInstance();
		// Resets the fields to today, which discards any earlier choice made in the dialog.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		this.updateDateDisplay();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		/**
		 * 创建日期选择对话框
		 */

		MyDateDialog dialog = new MyDateDialog(this,
				mDateSetListener,
				mYear,
				mMonth,
				mDay,
				getResources().getString(
						R.string.settingduedatechoice));

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Managed dialogs are created once per id. This step moves the dialog back to the latest
		// fields each time it is shown again.
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// The range is re-applied to the dialog's picker after each set, matching the range of
			// the inline picker.
			view.setMinDate(now.getTime().getTime());
			view.setMaxDate(now.getTime().getTime()
					+ Long.valueOf(FinalContext.YEARMIN));
			updateDateDisplay();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settinglogin_center_l1_ib:

			DuedateOk();
			break;

		default:
			break;
		}

	}

	private void DuedateOk() {
		// The label, not the picker, supplies the value that is saved.
		String duedate = settinglogin_center_l1_et_date.getText().toString();
		// A running save is cancelled with interrupt. Both branches then start a fresh task with
		// the current label text.
		if (myAsyncTask != null && myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			myAsyncTask.cancel(true);
			myAsyncTask = new MyAsyncTask();
			myAsyncTask.execute(duedate);
		} else {
			myAsyncTask = new MyAsyncTask();
			myAsyncTask.execute(duedate);
		}
	}

	Handler dateandtimehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Posting a message whose what equals SHOW_DATAPICK opens the date dialog through
			// showDialog.
			if (msg.what == SHOW_DATAPICK) {
				FirstSetDueDateActivity.this.showDialog(DATE_DIALOG_ID);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Behaves the same as the top button: a toast in first-run mode, otherwise finish with the
		// slide-right animation.
		if (intentDuedate == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.duedatetoast, null);
			// Toast的初始化
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.BOTTOM, 0, 251);
			toast.setView(view);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		} else {
			FirstSetDueDateActivity.this.finish();
			FirstSetDueDateActivity.this.overridePendingTransition(
					R.anim.translate_to_right, R.anim.translate_to_right_hide);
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

	/**
	 * 结束当前进程
	 */
	private void restartApplication() {
		// Ends this app's own process at once.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class MyAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Only "success" leads anywhere. On "error" the screen stays open with no message, so
			// confirm can be pressed again.
			if (result.equals("success")) {
				if (intentDuedate == null) {
					UiConfig.setFirstEntryApp(false);
				}
				FirstSetDueDateActivity.this.finish();
				FirstSetDueDateActivity.this.overridePendingTransition(
						R.anim.translate_to_right, R.anim.translate_to_right_hide);
			}

		}

		@Override
		protected String doInBackground(String... params) {
			// Any exception from DataBaseUtil is turned into "error" instead of reaching the
			// caller.
			String resultString = "";
			try {
				DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());
				dbu.addDueDate(params[0]);
				resultString = "success";
			} catch (Exception e) {
				e.printStackTrace();
				resultString = "error";
			}

			return resultString;
		}
	}
}
