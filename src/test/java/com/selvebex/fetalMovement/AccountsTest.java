/*
 * Robolectric tests for the login and account screens. They log in through the settings screen,
 * check the stored user and the nickname on the settings and account screens, and log out. They
 * also check that empty and wrong passwords are rejected, follow each link on the login screen,
 * and show and open the bind screens. AsyncTask background work runs inline, and idle() drains the
 * main looper so onPostExecute runs before the assertions.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Log-in (LoginActivity) and the account screen (AccountActivity); needs the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * The login tests expect the registered account to accept this password.
	 */
	private static final String PASSWORD = "secret12";

	@Before
	public void setUp() {
		// Running doInBackground inline on the calling thread makes each task's work finish during
		// the click, so only onPostExecute still waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next started intent off the queue, so calls must match activity starts one for
	 * one.
	 */
	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The fields are filled directly, then the click starts MyAsyncTask and idle() runs its result
	 * handling.
	 */
	private static void logIn(LoginActivity login, String phone, String password) {
		((EditText) login.findViewById(R.id.settinglogin_center_l1_et)).setText(phone);
		((EditText) login.findViewById(R.id.settinglogin_center_l2_et)).setText(password);
		login.findViewById(R.id.settinglogin_center_l3_rl).performClick();
		idle();
	}

	@Test
	public void logInShowsNameInSettingsAndLogOutClearsIt() throws Exception {
		// A registered phone number for which the login with PASSWORD must succeed.
		String phone = RegisterAndPasswordTest.registered();
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		idle();
		SettingActivity s = settings.get();
		s.findViewById(R.id.setting_account_rl).performClick();
		Intent intent = shadowOf(s).getNextStartedActivity();
		// The login screen is built from the intent that the account row started, so the test
		// follows the path from settings.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		logIn(login, phone, PASSWORD);
		// Finishing shows that onPostExecute received "success".
		assertTrue(login.isFinishing());
		UserInfo user = new DataBaseUtil(login).findLoginUserInfo();
		// The stored nickname must equal the "+86"-prefixed username that the account request
		// returns.
		assertEquals("+86" + phone, user.getCnickname());
		assertNotNull(user.getCadding_token());

		// Pausing and resuming is what makes the settings screen reread its account row before the
		// check below.
		settings.pause().resume();
		idle();
		assertEquals("+86" + phone, text(s, R.id.setting_account_rl_tv));
		s.findViewById(R.id.setting_account_rl).performClick();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		idle();
		assertEquals("+86" + phone, text(account, R.id.settingaccountname));
		// Logout marks the user as logged out before the account screen finishes.
		account.findViewById(R.id.accountbottom_ly).performClick();
		idle();
		assertTrue(account.isFinishing());
		settings.pause().resume();
		idle();
		// After logout the account row shows its not-logged-in text again.
		assertEquals("未登录", text(s, R.id.setting_account_rl_tv));
	}

	@Test
	public void emptyFieldAndWrongPasswordShowToast() throws Exception {
		String phone = RegisterAndPasswordTest.registered();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		String failed = login.getString(R.string.settingloginfaild);
		// An empty password fails before any request is made.
		logIn(login, phone, "");
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A wrong password reaches the server and gets the same toast; the reset above ensures
		// this toast is a new one.
		logIn(login, phone, "wrong123");
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// No user was stored, and findLoginUserInfo reports id 0.
		assertEquals(0, new DataBaseUtil(login).findLoginUserInfo().getIadding_id());
	}

	@Test
	public void linksOpenTheirScreens() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// onCreate placed the new activity in the static instance field.
		assertSame(login, LoginActivity.instance);
		login.findViewById(R.id.settinglogin_regist).performClick();
		assertEquals(RegistActivity.class.getName(), next(login));
		login.findViewById(R.id.settinglogin_center_l4_rl).performClick();
		assertEquals(LoginForgetPasswordActivity.class.getName(), next(login));
		login.findViewById(R.id.loginmainqq).performClick();
		assertEquals(QQLoginActivity.class.getName(), next(login));
		login.findViewById(R.id.loginmainbaidu).performClick();
		assertEquals(BaiduLoginActivity.class.getName(), next(login));
		login.findViewById(R.id.settinglogintop_ib).performClick();
		assertTrue(login.isFinishing());
	}

	@Test
	public void accountShowsBindStatesAndOpensBindScreens() {
		DataBaseUtil dbu = new DataBaseUtil(RuntimeEnvironment.getApplication());
		UserInfo user = new UserInfo();
		user.setIadding_id(42);
		user.setCnickname("小美");
		user.setCadding_token("token42");
		user.setIslogin(1);
		// The user is stored directly as logged in, without a network login and with no bind flag
		// set, so both rows show as not bound.
		dbu.addUserInfochr(user);
		ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
		idle();
		AccountActivity a = controller.get();
		assertEquals("小美", text(a, R.id.settingaccountname));
		assertEquals("未绑定", text(a, R.id.accountqq_tx2));
		assertEquals("未绑定", text(a, R.id.accountbaidu_tx2));
		a.findViewById(R.id.accountqq_tx2).performClick();
		assertEquals(QQBindActivity.class.getName(), next(a));
		a.findViewById(R.id.accountbaidu_tx2).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(BaiduBindActivity.class.getName(), intent.getComponent().getClassName());
		// The Baidu bind intent carries the token and id of the user loaded on resume.
		assertEquals("token42", intent.getStringExtra("addingToken"));
		assertEquals(42, intent.getIntExtra("addingID", 0));

		UserInfo qq = new UserInfo();
		qq.setIsqq_bind(1);
		// Only the QQ flag changes; the resume below reloads the user so both the label and the
		// click handler see it.
		dbu.updateQQBindInfobyid(qq, 42);
		controller.pause().resume();
		idle();
		assertEquals("已绑定", text(a, R.id.accountqq_tx2));
		a.findViewById(R.id.accountqq_tx2).performClick();
		// A bound QQ row starts nothing, so no intent is queued.
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.accounttop_ima).performClick();
		assertTrue(a.isFinishing());

		// a user stored without nickname is still read whole
		user.setIadding_id(43);
		// islogin is still 1 from above, and every earlier user is marked logged out first, so
		// findLoginUserInfo is expected to return user 43.
		user.setCnickname(null);
		dbu.updateAllUserStatus();
		dbu.addUserInfochr(user);
		dbu.updateQQBindInfobyid(qq, 43);
		assertEquals(1, dbu.findLoginUserInfo().getIsqq_bind());
	}
}
