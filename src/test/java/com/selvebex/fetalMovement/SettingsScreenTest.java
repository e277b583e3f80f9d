/*
 * Exercises the settings screen and the screens it opens under Robolectric. Each test reads and
 * writes the database through a DataBaseUtil built on the test application, so rows added here are
 * what the screens show, and AsyncTasks run inline on the calling thread. The tests cover the due
 * date and account rows, which are read again on resume, the due date picker, deleting the latest
 * fetal movement record through a confirm dialog, the about and feedback rows, and the feedback
 * mail intent with its fallback when no mail app exists.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.Fm_Table_Pojo;
import com.selvebex.fetalMovement.database.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * Built afresh before each test on the same application the activities use, so test and
	 * screens share one database.
	 */
	private DataBaseUtil dbu;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		dbu = new DataBaseUtil(RuntimeEnvironment.getApplication());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsDueDateAccountAndVersionReadAgainOnResume() throws Exception {
		// The controller is kept so the same instance can later be paused and resumed.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity a = controller.get();
		assertEquals("未登录", text(a, R.id.setting_account_rl_tv));
		// The version row shows "V" followed by the versionName the package manager reports for
		// this app.
		assertEquals("V" + a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName,
				text(a, R.id.setting_verson_rl_tv));

		// Due date and logged-in user are written only after the first display, so the values
		// below can only come from a fresh read.
		dbu.addDueDate("2030-05-06");
		UserInfo user = new UserInfo();
		user.setIadding_id(7);
		user.setCnickname("小美");
		user.setIslogin(1);
		dbu.addUserInfochr(user);
		// Pausing and resuming makes the screen read its rows again; idling then runs any work it
		// posted.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2030-05-06", text(a, R.id.setting_duedate_rl_tv));
		assertEquals("小美", text(a, R.id.setting_account_rl_tv));
	}

	@Test
	public void dueDateChangedThroughSettingDuedateActivity() {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		a.findViewById(R.id.setting_duedate_rl).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingDuedateActivity.class.getName(), intent.getComponent().getClassName());
		// The due date screen receives the row's current text as its "duedate" extra.
		assertEquals(text(a, R.id.setting_duedate_rl_tv), intent.getStringExtra("duedate"));

		SettingDuedateActivity d = Robolectric.buildActivity(SettingDuedateActivity.class, intent).setup().get();
		Calendar later = Calendar.getInstance();
		// A date 100 days ahead; Calendar months are zero-based, the same as DatePicker.updateDate
		// expects.
		later.add(Calendar.DAY_OF_MONTH, 100);
		((DatePicker) d.findViewById(R.id.setting_duedate_datepicker)).updateDate(later.get(Calendar.YEAR),
				later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		// This id, shared with the login layout, is the confirm button here and makes the screen
		// store the picked date and finish.
		d.findViewById(R.id.settinglogin_center_l1_ib).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.isFinishing());
		// The stored date uses the yyyy-MM-dd pattern, as in "2030-05-06".
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(later.getTime()), dbu.findDueDate());
	}

	/**
	 * Pressing the negative button is what confirms the delete; the returned text is from the
	 * result dialog shown afterwards.
	 */
	private String deleteAndGetResult(SettingActivity a) {
		a.findViewById(R.id.setting_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定删除最近记录的这条胎动吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void deleteLastRecordAfterConfirm() {
		Fm_Table_Pojo fm = new Fm_Table_Pojo();
		fm.setFm_key(System.currentTimeMillis());
		fm.setFm_value("fm");
		dbu.addFm(fm);
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		// With one stored record, the first delete succeeds and the second reports that nothing is
		// left to delete.
		assertEquals("恭喜你删除成功", deleteAndGetResult(a));
		assertEquals("你的胎动记录已经全部删除了哦~", deleteAndGetResult(a));
	}

	@Test
	public void aboutOpensWebsiteAndFeedbackRowOpensFeedback() {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		a.findViewById(R.id.setting_top_feedback_rl).performClick();
		assertEquals(FeedBackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.setting_top_about_rl).performClick();
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingAboutActivity.class.getName(), about.getComponent().getClassName());

		SettingAboutActivity s = Robolectric.buildActivity(SettingAboutActivity.class, about).setup().get();
		s.findViewById(R.id.settingabout_bottom_companywebsite).performClick();
		Intent web = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The about screen's website link opens the site through an ACTION_VIEW intent.
		assertEquals("http://www.babyapp.example", web.getDataString());
	}

	private FeedBackActivity submitFeedback(String content) {
		FeedBackActivity f = Robolectric.setupActivity(FeedBackActivity.class);
		((EditText) f.findViewById(R.id.feedback_content)).setText(content);
		f.findViewById(R.id.settingfeedback_top_submit).performClick();
		return f;
	}

	@Test
	public void feedbackSendsMailOrToasts() {
		// Empty content only shows the advice toast and leaves the screen open.
		FeedBackActivity f = submitFeedback("");
		assertEquals(f.getString(R.string.setting_feedback_advice), ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());

		f = submitFeedback("很好用");
		Intent mail = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mama-app.example", mail.getDataString());
		// The subject names an unknown user because no user is logged in for this test.
		assertEquals("FeedBack from: unkown user", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("很好用\n"));
		assertTrue(f.isFinishing());

		// From here on, starting an activity that no installed app resolves fails, so the third
		// submit takes the no-mail path: it shows a toast and still finishes.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		f = submitFeedback("很好用");
		assertEquals(f.getString(R.string.nomail), ShadowToast.getTextOfLatestToast());
		assertTrue(f.isFinishing());
	}
}
