/*
 * The record button stores a movement row in a background task unless the last stored movement is
 * too recent, then reloads the page. LoadAsynTask runs on every resume and after each stored
 * movement. In the background it builds today's count text, the due-date line and today's chart
 * data, then pushes them to the two labels and ChartView. A second button opens FocusOneHour.
 */
package com.selvebex.fetalMovement.views;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvebex.fetalMovement.FocusOneHour;
import com.selvebex.fetalMovement.R;
import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.DataInfo;
import com.selvebex.fetalMovement.database.Fm_Table_Pojo;
import com.selvebex.fetalMovement.utils.FinalContext;
import com.selvebex.fetalMovement.utils.TimeHelper;
import com.selvebex.fetalMovement.utils.TimeTransfer;
import com.selvebex.fetalMovement.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 胎动记录页：记录胎动（5分钟内算同一次）、今日次数、今日每小时胎动图、距预产期天数
 */
public class FetalMovementFragment extends Fragment {
	private TextView main_top_today_tv;
	private TextView main_top_today_tv2;
	private ChartView mChartView;
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The tasks use the application context, so their database work does not hold the
		// activity.
		mContext = getActivity().getApplicationContext();
		View view = inflater.inflate(R.layout.main_activity_bottom_normal,
				container, false);
		main_top_today_tv = (TextView) view.findViewById(R.id.main_top_today_tv);
		main_top_today_tv2 = (TextView) view.findViewById(R.id.main_top_today_tv2);
		mChartView = (ChartView) view.findViewById(R.id.ChartView);
		view.findViewById(R.id.main_activity_bottom_top_ib).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new RecordAsynTask().execute();
					}
				});
		view.findViewById(R.id.main_activity_bottom_bottom_ll_ib1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), FocusOneHour.class);
						startActivity(intent);
					}
				});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		new LoadAsynTask().execute();
	}

	/**
	 * 记录一次胎动：距上次记录不足5分钟则不记录
	 */
	class RecordAsynTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			DataBaseUtil dbu = new DataBaseUtil(mContext);
			long nowTime = System.currentTimeMillis();
			// A tap must be strictly later than the last stored time plus FinalContext.FIVEMIN,
			// parsed from text and compared in milliseconds, so a tap exactly at the boundary is
			// still merged with the last one.
			if (nowTime > dbu.findLastFm_time() + Long.parseLong(FinalContext.FIVEMIN)) {
				Fm_Table_Pojo fPojo = new Fm_Table_Pojo();
				fPojo.setFm_key(nowTime);
				fPojo.setFm_value(FinalContext.ACTION_VALUE_FM);
				dbu.addFm(fPojo);
				return FinalContext.SUCCESS;
			}
			return FinalContext.NOTFIVEMIN;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals(FinalContext.NOTFIVEMIN)) {
				new ToastUtils().showMytoastCenter(mContext,
						"距上次胎动不到5分钟，本次算作同一次胎动");
			} else {
				// Only a stored tap reloads the counts and chart; a merged tap changes nothing.
				new LoadAsynTask().execute();
			}
		}
	}

	class LoadAsynTask extends AsyncTask<Void, Void, String[]> {
		/**
		 * Filled in doInBackground and read in onPostExecute; AsyncTask makes the background write
		 * visible there.
		 */
		private ArrayList<DataInfo> mDayData;

		@Override
		protected String[] doInBackground(Void... params) {
			DataBaseUtil dbu = new DataBaseUtil(mContext);
			String[] result = new String[2];
			try {
				String today = TimeTransfer.longToString(System.currentTimeMillis(),
						FinalContext.TIMETYPE);
				// The count is the number of rows allUseData returns for today's text.
				result[0] = "今日胎动" + dbu.allUseData(today).size() + FinalContext.TIME;
				mDayData = dbu.getDayData(today);
				if (dbu.isHasDuedate()) {
					// The stored due date gets " 00:00:00" appended and is parsed with TIMETYPE,
					// so it must have the same form as the first ten characters of a TIMETYPE
					// string.
					long dueDate = TimeTransfer.stringToLong(dbu.findDueDate()
							+ " 00:00:00", FinalContext.TIMETYPE);
					// The first ten characters of today's text followed by midnight give the start
					// of today, so two midnights are compared.
					long todayStart = TimeTransfer.stringToLong(
							today.substring(0, 10) + " 00:00:00", FinalContext.TIMETYPE);
					// Rounding instead of truncating absorbs a gap slightly off a whole number of
					// TimeHelper.DAY, so 2.96 becomes 3; a due date of today gives 0 and still
					// shows the countdown text.
					long days = Math.round((dueDate - todayStart)
							/ (double) TimeHelper.DAY);
					// Only a due date before today gives the passed message.
					if (days < 0) {
						result[1] = FinalContext.DUEDATEGONE;
					} else {
						result[1] = "距离预产期还有" + days + "天";
					}
				} else {
					result[1] = "还没有设置预产期";
				}
			} catch (Exception e) {
				// If parsing fails partway, any result slot not yet filled stays null.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The fragment's view may be gone by the time the task finishes; in that case the
			// labels and chart are left alone.
			if (getView() == null) {
				return;
			}
			main_top_today_tv.setText(result[0]);
			main_top_today_tv2.setText(result[1]);
			mChartView.setData(mDayData);
		}
	}
}
