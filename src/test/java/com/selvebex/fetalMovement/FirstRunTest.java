/*
 * Follows the first-run path, with the first-entry flag set and AsyncTasks inline before each
 * test. One test stores a launch record so that MainActivity opens the welcome guide, then goes
 * from the guide's last page to the due-date screen. The other checks that the due-date screen
 * refuses to close on back until a date is saved, after which the first-entry flag is cleared both
 * in memory and in saved settings.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.ExtraInfo;
import com.selvebex.fetalMovement.settings.UiConfig;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Before
	public void inlineAsyncTasks() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		UiConfig.setFirstEntryApp(true);
	}

	@Test
	public void secondLaunchOpensGuideWhoseStartOpensDueDate() {
		ExtraInfo launched = new ExtraInfo();
		// The ExtraInfo with key 3 and value 1, stored through addDuedate, is what makes
		// MainActivity open the guide in this test.
		launched.setExtra_key(3);
		launched.setExtra_value(1);
		new DataBaseUtil(RuntimeEnvironment.getApplication()).addDuedate(launched);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, guide).setup().get();
		((ViewPager) welcome.findViewById(R.id.viewpager)).setCurrentItem(3, false);
		assertEquals(1f, welcome.findViewById(R.id.icon_4).getAlpha(), 0);
		welcome.findViewById(R.id.startnow).performClick();
		Intent dueDate = shadowOf(welcome).getNextStartedActivity();
		assertEquals(FirstSetDueDateActivity.class.getName(), dueDate.getComponent().getClassName());
		// No duedate extra is passed, so the due-date screen opens without a preset date.
		assertNull(dueDate.getStringExtra("duedate"));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void dueDateScreenStaysUntilSavedThenClearsFirstEntry() {
		FirstSetDueDateActivity activity = Robolectric.setupActivity(FirstSetDueDateActivity.class);
		// Back before saving only shows a toast: the activity stays open and the first-entry flag
		// stays set.
		activity.onBackPressed();
		assertNotNull(ShadowToast.getLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(UiConfig.isFirstEntryApp());

		DatePicker picker = (DatePicker) activity.findViewById(R.id.setting_duedate_datepicker);
		// The picker starts on the current month.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), picker.getMonth());
		String shown = ((TextView) activity.findViewById(R.id.settinglogin_center_l1_et_date)).getText().toString();
		activity.findViewById(R.id.settinglogin_center_l1_ib).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		DataBaseUtil dbu = new DataBaseUtil(activity);
		assertTrue(dbu.isHasDuedate());
		// The date shown in the text field is exactly the one stored.
		assertEquals(shown, dbu.findDueDate());
		assertFalse(UiConfig.isFirstEntryApp());
		// The persisted preference is checked too, with a default of true, so a missing key would
		// fail as well as a stale one.
		assertFalse(UiConfig.getmSettings().getBoolean("key_first_entry_app", true));
	}
}
