/*
 * Counts down to the time given to setEndTime by posting mTicker to a Handler created with the
 * view. Each tick redraws the remaining time and posts itself again a second later, until nothing
 * is left or the view is detached.
 */
package com.selvebex.fetalMovement.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 倒计时时钟：每秒以 mm:ss 显示距结束时间的剩余时间，到时显示 00:00 并通知一次监听者
 */
public class CustomDigitalClock extends TextView {

	public interface ClockListener {
		void timeEnd();
	}

	private long mEndTime;
	private ClockListener mClockListener;
	private Handler mHandler = new Handler();

	private Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			long left = mEndTime - System.currentTimeMillis();
			// Returning without posting again ends the chain, so timeEnd fires once per
			// setEndTime.
			if (left <= 0) {
				setText("00:00");
				if (mClockListener != null) {
					mClockListener.timeEnd();
				}
				return;
			}
			// Seconds are truncated: 125,400 ms left gives 125 s and shows "02:05", and 100
			// minutes or more shows three minute digits.
			long second = left / 1000;
			setText(String.format("%02d:%02d", second / 60, second % 60));
			mHandler.postDelayed(mTicker, 1000);
		}
	};

	public CustomDigitalClock(Context context) {
		super(context);
	}

	public CustomDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
		// Removing first keeps a single ticker chain when the end time is reset in the middle of a
		// countdown.
		mHandler.removeCallbacks(mTicker);
		mHandler.post(mTicker);
	}

	public void setClockListener(ClockListener listener) {
		mClockListener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mTicker);
	}
}
