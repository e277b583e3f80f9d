/*
 * Tests the main record page, with a fresh MainActivity built before each test. Taps are checked
 * by waiting on view text or on the stored row count, because updates land after background work
 * through the main looper. It covers the five-minute rule between recorded movements, the chart
 * count for the current hour, the due-date text refreshed on resume, and the button that opens
 * FocusOneHour.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.Fm_Table_Pojo;
import com.selvebex.fetalMovement.utils.FinalContext;
import com.selvebex.fetalMovement.utils.TimeTransfer;
import com.selvebex.fetalMovement.views.ChartView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordPageTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private DataBaseUtil dbu;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		dbu = new DataBaseUtil(activity);
	}

	/**
	 * Polls up to 250 times at 20 ms, about five seconds, then asserts so that a timeout fails the
	 * test.
	 */
	private void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	private void waitForText(final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) activity.findViewById(id)).getText().toString());
			}
		});
	}

	private void waitForRows(final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dbu.findDatas().size() == rows;
			}
		});
	}

	@Test
	public void recordKeepsFiveMinuteRule() throws Exception {
		// Waiting for the initial no-due-date text first ensures the activity's start-up work has
		// finished before the tap.
		waitForText(R.id.main_top_today_tv2, "还没有设置预产期");
		activity.findViewById(R.id.main_activity_bottom_top_ib).performClick();
		waitForText(R.id.main_top_today_tv, "今日胎动1次");
		assertEquals(1, dbu.findDatas().size());
		Field data = ChartView.class.getDeclaredField("data_total");
		data.setAccessible(true);
		int[] chart = (int[]) data.get(activity.findViewById(R.id.ChartView));
		// data_total is read by reflection; the single movement shows as 20 in the slot for the
		// current hour of day.
		assertEquals(20, chart[Calendar.getInstance().get(Calendar.HOUR_OF_DAY)]);

		// A second tap within five minutes is refused with a toast mentioning five minutes, and
		// the row count stays 1.
		activity.findViewById(R.id.main_activity_bottom_top_ib).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast().contains("5分钟"));
		assertEquals(1, dbu.findDatas().size());
	}

	@Test
	public void recordAfterFiveMinutesIsStored() throws Exception {
		Fm_Table_Pojo old = new Fm_Table_Pojo();
		// An existing movement six minutes old, just past the five-minute window, so the tap adds
		// a second row.
		old.setFm_key(System.currentTimeMillis() - 6 * 60 * 1000);
		old.setFm_value(FinalContext.ACTION_VALUE_FM);
		dbu.addFm(old);
		activity.findViewById(R.id.main_activity_bottom_top_ib).performClick();
		waitForRows(2);
	}

	@Test
	public void dueDateDaysPassedAndUnset() throws Exception {
		waitForText(R.id.main_top_today_tv2, "还没有设置预产期");
		dbu.addDueDate(day(10));
		// Pause then resume makes the page re-read the due date: ten days ahead shows the
		// countdown, and yesterday shows the DUEDATEGONE text.
		controller.pause().resume();
		waitForText(R.id.main_top_today_tv2, "距离预产期还有10天");
		dbu.addDueDate(day(-1));
		controller.pause().resume();
		waitForText(R.id.main_top_today_tv2, FinalContext.DUEDATEGONE);
	}

	/**
	 * Builds today's date shifted by offset days as yyyy-MM-dd; an offset of -1 gives yesterday
	 * and 10 gives ten days ahead.
	 */
	private String day(int offset) throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return TimeTransfer.longToString(c.getTimeInMillis(), "yyyy-MM-dd");
	}

	@Test
	public void focusButtonOpensFocusOneHour() {
		// This test only checks the started intent, without building FocusOneHour itself.
		activity.findViewById(R.id.main_activity_bottom_bottom_ll_ib1).performClick();
		assertEquals(FocusOneHour.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
