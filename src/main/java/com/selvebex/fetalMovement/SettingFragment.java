/*
 * Builds the settings screen. Each row opens another activity, the delete icon confirms and
 * removes the latest record, and the update row checks for a newer version. StartAsynTask reads
 * the due date and the logged-in user from DataBaseUtil off the main thread and fills the
 * due-date, account and version text views. It runs when the view is created and again on every
 * onResume, so values saved in other screens appear on return. The shown due date and account text
 * are also read back as state: the due date is passed to SettingDuedateActivity, and the account
 * label chooses between the login and account screens.
 */
package com.selvebex.fetalMovement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.UserInfo;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.CheckUpdateAsyncTask;
import com.selvebex.fetalMovement.utils.SimpleDialogUtil;
import com.selvebex.fetalMovement.utils.ToastUtils;

public class SettingFragment extends Fragment {
	private RelativeLayout setting_duedate_rl;
	private RelativeLayout setting_top_checkupdate_rl;
	private RelativeLayout setting_top_about_rl;
	private RelativeLayout setting_top_feedback_rl;
	private RelativeLayout setting_account_rl;
	private ImageButton setting_top_banner_fetalmovement_kl_ib;
	private ImageView setting_delete;
	private TextView setting_duedate_rl_tv;
	private TextView setting_verson_rl_tv;
	private TextView setting_account_rl_tv;

	private StartAsynTask mStartAsynTask;
	private DeleteAsyncTask mdeleteAsyncTask;

	/**
	 * Broadcast action and extra keys that checkUpdate sends when CheckUpdateAsyncTask reports a
	 * newer version.
	 */
	public static final String ACTION_NEW_VERSION_FOUND = "com.selvebex.fetalmovement.ACTION_NEW_VERSION_DETECTED";
	public static final String EXTRA_VERSION = "version";
	public static final String EXTRA_DOWNLOAD_URL = "download_url";
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false so the fragment machinery attaches it; initViews then
		// wires the listeners and starts the first data load.
		View view = inflater.inflate(R.layout.setting, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		setting_duedate_rl = (RelativeLayout) view
				.findViewById(R.id.setting_duedate_rl);
		setting_duedate_rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						SettingDuedateActivity.class);
				// Passes the shown text under the duedate key, which SettingDuedateActivity reads
				// to choose between first-setup and edit mode.
				intent.putExtra("duedate", setting_duedate_rl_tv.getText());
				startActivity(intent);

			}
		});

		setting_top_about_rl = (RelativeLayout) view
				.findViewById(R.id.setting_top_about_rl);
		setting_top_about_rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						SettingAboutActivity.class);
				startActivity(intent);
			}
		});

		setting_top_feedback_rl = (RelativeLayout) view
				.findViewById(R.id.setting_top_feedback_rl);
		setting_top_feedback_rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						FeedBackActivity.class);
				startActivity(intent);

			}
		});

		setting_top_banner_fetalmovement_kl_ib = (ImageButton) view
				.findViewById(R.id.setting_top_banner_fetalmovement_kl_ib);
		setting_top_banner_fetalmovement_kl_ib
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent();
						intent.setClass(getActivity().getApplicationContext(),
								FetalMovement_kl_Activity.class);
						startActivity(intent);

					}
				});

		setting_duedate_rl_tv = (TextView) view
				.findViewById(R.id.setting_duedate_rl_tv);

		setting_verson_rl_tv = (TextView) view
				.findViewById(R.id.setting_verson_rl_tv);

		setting_delete = (ImageView) view.findViewById(R.id.setting_delete);
		setting_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog();
			}
		});

		setting_top_checkupdate_rl = (RelativeLayout) view
				.findViewById(R.id.setting_top_checkupdate_rl);
		setting_top_checkupdate_rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkUpdate();
			}
		});

		setting_account_rl = (RelativeLayout) view
				.findViewById(R.id.setting_account_rl);
		setting_account_rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The account label holds a fixed placeholder when StartAsynTask found no
				// nickname, so comparing against it tells whether a user is logged in.
				if (setting_account_rl_tv.getText().toString().equals("未登录")) {
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					intent.setClass(getActivity(), AccountActivity.class);
					startActivity(intent);
				}

			}
		});

		// Assigned after the account listener above, which reads this field only at click time.
		setting_account_rl_tv = (TextView) view
				.findViewById(R.id.setting_account_rl_tv);

		initTvData();
	}

	/**
	 * On first display both initViews and onResume call this, so an earlier task that is still
	 * running is cancelled before a new one starts. Each run needs a new instance because an
	 * AsyncTask executes only once.
	 */
	private void initTvData() {
		if (mStartAsynTask != null) {
			if (mStartAsynTask.getStatus() == Status.RUNNING) {
				mStartAsynTask.cancel(true);
				mStartAsynTask = new StartAsynTask();
				mStartAsynTask.execute();
			} else {
				mStartAsynTask = new StartAsynTask();
				mStartAsynTask.execute();

			}
		} else {
			mStartAsynTask = new StartAsynTask();
			mStartAsynTask.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initTvData();
	}

	/**
	 * Returns the installed versionName, or a fixed fallback text if the package lookup throws.
	 */
	public String getVersion() {
		String version = "";
		try {
			PackageManager manager = this.getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					getActivity().getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			version = "无版本信息";

		}
		return version;
	}

	class StartAsynTask extends AsyncTask<Void, Void, TextViewVO> {
		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
		}

		@Override
		protected void onPostExecute(TextViewVO result) {
			// A null due date leaves whatever text the view already shows.
			if (result.getDuedate() != null) {
				setting_duedate_rl_tv.setText(result.getDuedate());
			}
			// A null nickname, including the case where the lookup threw, shows the placeholder
			// that the account row checks.
			if (result.getAccountname() != null) {
				setting_account_rl_tv.setText(result.getAccountname());
			} else {
				setting_account_rl_tv.setText("未登录");
			}
			String verson = getVersion();
			setting_verson_rl_tv.setText("V" + verson);

		}

		/**
		 * The due date is stored before the user lookup, so if findLoginUserInfo or getCnickname
		 * throws, the due date still reaches onPostExecute and the account name stays null.
		 */
		@Override
		protected TextViewVO doInBackground(Void... params) {
			TextViewVO textViewVO = new TextViewVO();
			String duedate = null;
			try {
				DataBaseUtil dbu = new DataBaseUtil(getActivity()
						.getApplicationContext());
				duedate = dbu.findDueDate();
				textViewVO.setDuedate(duedate);
				UserInfo userInfo = dbu.findLoginUserInfo();
				textViewVO.setAccountname(userInfo.getCnickname());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return textViewVO;
		}
	}

	/**
	 * Same cancel-and-restart pattern as initTvData, applied to the delete task.
	 */
	private void deleteOneRecord() {
		if (mdeleteAsyncTask != null) {
			if (mdeleteAsyncTask.getStatus() == Status.RUNNING) {
				mdeleteAsyncTask.cancel(true);
				mdeleteAsyncTask = new DeleteAsyncTask();
				mdeleteAsyncTask.execute("start");
			} else {
				mdeleteAsyncTask = new DeleteAsyncTask();
				mdeleteAsyncTask.execute("start");
			}
		} else {
			mdeleteAsyncTask = new DeleteAsyncTask();
			mdeleteAsyncTask.execute("start");
		}
	}

	/**
	 * Deletes the most recent record through DataBaseUtil.deleteLastRecord and maps its result
	 * code to a message dialog.
	 */
	class DeleteAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
		}

		/**
		 * Each known code (success, delete_gone, noresult, error) gets its own dialog; any other
		 * result shows nothing.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {

				SimpleDialogUtil simpleDialogUtil = new SimpleDialogUtil();
				simpleDialogUtil.dialog(getActivity(), "恭喜你删除成功", "亲爱的");
			}
			if (result.equals("delete_gone")) {

				SimpleDialogUtil simpleDialogUtil = new SimpleDialogUtil();
				simpleDialogUtil.dialog(getActivity(), "你最近的一条记录已经被删除了",
						"亲爱的");
			}
			if (result.equals("noresult")) {

				SimpleDialogUtil simpleDialogUtil = new SimpleDialogUtil();
				simpleDialogUtil.dialog(getActivity(), "你的胎动记录已经全部删除了哦~",
						"亲爱的");
			}
			if (result.equals("error")) {

				SimpleDialogUtil simpleDialogUtil = new SimpleDialogUtil();
				simpleDialogUtil.dialog(getActivity(), "删除失败了", "亲爱的");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			DataBaseUtil dbu = new DataBaseUtil(getActivity()
					.getApplicationContext());
			// The result code comes straight from deleteLastRecord and is handed to onPostExecute
			// unchanged.
			return dbu.deleteLastRecord();

		}
	}

	/**
	 * Only the button labelled as confirm starts deleteOneRecord; it sits in the negative slot,
	 * while the other button just dismisses.
	 */
	protected void dialog() {

		AlertDialog.Builder buider = new AlertDialog.Builder(getActivity());
		buider.setMessage("你确定删除最近记录的这条胎动吗？");
		buider.setNegativeButton(" 确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteOneRecord();
			}
		});

		buider.setPositiveButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		buider.create().show();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Carries the two lookup results from doInBackground to onPostExecute; either field may be
	 * null.
	 */
	class TextViewVO {
		private String duedate;
		private String accountname;

		public String getDuedate() {
			return duedate;
		}

		public void setDuedate(String duedate) {
			this.duedate = duedate;
		}

		public String getAccountname() {
			return accountname;
		}

		public void setAccountname(String accountname) {
			this.accountname = accountname;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// In the two-pane layout the fragment's view slides in; getView is non-null here because
		// onCreateView already returned it.
		if(UiConfig.isUseTwoPane()){
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_to_right);
			getView().startAnimation(animation);
		}
		super.onActivityCreated(savedInstanceState);
	}
	

	/**
	 * Stores the current time as the last update check before starting the task, so a manual check
	 * also counts as the latest one.
	 */
	private void checkUpdate() {
		long currentTime = System.currentTimeMillis();
		UiConfig.setLastCheckUpdateTime(currentTime);
		CheckUpdateAsyncTask checkTask = new CheckUpdateAsyncTask(getActivity()
				.getApplicationContext(), true) {

			@Override
			protected void onNewVersionDetected() {
				// mVersion and mDownloadUrl are read from CheckUpdateAsyncTask's own fields and
				// sent with the action constant declared above.
				Intent intent = new Intent(ACTION_NEW_VERSION_FOUND);
				intent.putExtra(EXTRA_VERSION, mVersion);
				intent.putExtra(EXTRA_DOWNLOAD_URL, mDownloadUrl);
				getActivity().sendBroadcast(intent);
			}

			@Override
			protected void onNoNewVersionDetected() {
				// With no newer version, it writes a debug line to standard error and shows a
				// bottom toast through ToastUtils.
				System.err.println("noverson");
				ToastUtils tu=new ToastUtils();
				tu.showMytoastBottom(getActivity(), "恭喜您，已经是最新版本");

			}
		};
		checkTask.execute();

	}
	

	
}
