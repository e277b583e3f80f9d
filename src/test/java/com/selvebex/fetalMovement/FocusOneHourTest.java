/*
 * Checks the one-hour focused counting screen. Taps within five minutes count as one effective
 * movement while the tap total keeps rising, and start, movement and finish rows are written to
 * today's entries. Counts and the remaining time survive recreation. Bundles built by hand with
 * starttime, time and realtime keys act as saved state; a start time two hours back gives an hour
 * that has already ended.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.Fm_Table_Pojo;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.TimeTransfer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FocusOneHourTest {

	private String text(FocusOneHour a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Polls up to 250 times with 20 ms sleeps, about five seconds, because rows are written off
	 * the test thread. The exact-count assertion fails on too many rows as well as too few.
	 */
	private List<Fm_Table_Pojo> waitForRows(FocusOneHour a, int rows) throws Exception {
		DataBaseUtil dbu = new DataBaseUtil(a);
		String today = TimeTransfer.longToString(System.currentTimeMillis(), "yyyy-MM-dd");
		for (int i = 0; i < 250 && dbu.findDayFocusOneHour(today).size() != rows; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		List<Fm_Table_Pojo> result = dbu.findDayFocusOneHour(today);
		assertEquals(rows, result.size());
		return result;
	}

	@Test
	public void tapsCountOncePerFiveMinutesAndRowsAreWritten() throws Exception {
		FocusOneHour a = Robolectric.setupActivity(FocusOneHour.class);
		// The single row at this point is the start row, and the timer shows 59 minutes left.
		waitForRows(a, 1);
		assertTrue(text(a, R.id.focusonehour_top_rl_ll_tv3).startsWith("59:"));
		a.findViewById(R.id.focousonehour_bottom_rl_ll_ib2).performClick();
		a.findViewById(R.id.focousonehour_bottom_rl_ll_ib2).performClick();
		// After two quick taps the total reads 2 while the effective count stays 1, since the
		// second tap falls within five minutes of the first.
		assertEquals("实际记录2次", text(a, R.id.focusonehour_top_rl_ll_tv5));
		assertEquals("1", text(a, R.id.focusonehour_top_rl_ll_tv4));
		// The two taps add only one movement row.
		waitForRows(a, 2);
		a.findViewById(R.id.focousonehour_bottom_rl_ll_ib1).performClick();
		List<Fm_Table_Pojo> rows = waitForRows(a, 3);
		// Rows come newest first: finish, the single movement, then start.
		assertEquals("finish", rows.get(0).getFm_value());
		assertEquals("fm", rows.get(1).getFm_value());
		assertEquals("start", rows.get(2).getFm_value());
		assertTrue(a.isFinishing());
		// leaving early after a press clears the focus-hour flag, also after a restart
		Field flag = UiConfig.class.getDeclaredField("mIsFocusOneHour");
		flag.setAccessible(true);
		flag.set(null, true);
		UiConfig.init(a.getApplication());
		assertFalse(UiConfig.ismIsFocusOneHour());
	}

	@Test
	public void restoreKeepsCountsAndEndedHourHidesRecordAndExit() throws Exception {
		ActivityController<FocusOneHour> controller = Robolectric.buildActivity(FocusOneHour.class).setup();
		controller.get().findViewById(R.id.focousonehour_bottom_rl_ll_ib2).performClick();
		// recreate saves and restores the instance state, and the counts taken before survive it.
		FocusOneHour a = controller.recreate().get();
		assertEquals("实际记录1次", text(a, R.id.focusonehour_top_rl_ll_tv5));
		assertEquals("1", text(a, R.id.focusonehour_top_rl_ll_tv4));

		Bundle running = new Bundle();
		// Start time ten minutes back, so about 50 minutes remain.
		running.putLong("starttime", System.currentTimeMillis() - 10 * 60 * 1000);
		a = Robolectric.buildActivity(FocusOneHour.class).setup(running).recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Either 49 or 50 minutes is accepted, because time passes between building the bundle and
		// reading the text.
		assertTrue(text(a, R.id.focusonehour_top_rl_ll_tv3).matches("(49|50):.*"));

		Bundle saved = new Bundle();
		saved.putLong("starttime", System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		// time feeds the tap total shown in tv5. With a start two hours back the hour has ended:
		// the timer reads 00:00, the record and exit buttons are gone, and the third button shows.
		saved.putInt("time", 3);
		saved.putInt("realtime", 2);
		a = Robolectric.buildActivity(FocusOneHour.class).setup(saved).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("实际记录3次", text(a, R.id.focusonehour_top_rl_ll_tv5));
		assertEquals("00:00", text(a, R.id.focusonehour_top_rl_ll_tv3));
		assertEquals(View.GONE, a.findViewById(R.id.focousonehour_bottom_rl_ll_ib1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.focousonehour_bottom_rl_ll_ib2).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.focousonehour_bottom_rl_ll_ib3).getVisibility());
	}
}
