/*
 * Drives phone registration and the forgotten-password flow end to end under Robolectric, against
 * an HTTP server whose side effects are read and steered through files under target/stub-server.
 * Each sent SMS code is read from sms/+86<phone>, a file under expire/ is written to age a phone's
 * codes, and synced records are checked under sync/<user id>. The helpers click a view and then
 * idle the main looper, read the latest toast, and follow the next started activity into a real
 * built instance. registered() creates an account by direct HTTP posts, so tests can start from an
 * existing user.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.Fm_Table_Pojo;
import com.selvebex.fetalMovement.database.UserInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Register by phone and forgot password, with their error paths; needs the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndPasswordTest {
	/**
	 * Eight characters, so it passes the password length check that the five-character passwords
	 * in these tests fail.
	 */
	static final String PASSWORD = "secret12";
	/**
	 * Relative path, resolved against the test's working directory; the server writes SMS codes
	 * and synced data here.
	 */
	static final Path STATE = Paths.get("target/stub-server");
	/**
	 * The same id is clicked as the submit button on the forgot-password screen and after code
	 * entry on both verification screens, so each of those layouts must declare it or findViewById
	 * returns null.
	 */
	private static final int OK = R.id.settingforgetpassword_center_l3_rl;
	/**
	 * Prefixes of the four code box ids; enterCode appends the box number 1 to 4 and "_tv" and
	 * resolves the id by name at run time.
	 */
	private static final String REG_BOXES = "settingphoneverification_center2_rl";
	private static final String NEW_BOXES = "settingnewpassword_center2_rl";

	@Before
	public void setUp() {
		// AsyncTask background work runs inline on the calling thread, so a network request
		// started by a click has finished before the following looper idle delivers its result.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs everything posted to the main looper, such as AsyncTask results and toasts,
		// so the assertion after a click sees its outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Only the latest toast is kept for checking, so each assertion must follow the action whose
	 * toast it expects.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static <T extends Activity> T next(Activity a, Class<T> c) {
		// getNextStartedActivity consumes the recorded intent and returns null when none is left,
		// which makes the next line throw.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		// Building from the same intent hands the new screen its extras; setup runs it through
		// create, start and resume.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static String phone() {
		// Always 11 digits: nextInt gives 0 to 89999999, so the tail runs from 10000000 to
		// 99999999; for example 12345 gives 13910012345. A random number keeps each run from
		// hitting a phone the server already registered.
		return "139" + (10000000 + new Random().nextInt(90000000));
	}

	private static String sms(String phone) throws Exception {
		// trim drops the trailing newline or spaces around the code in the file.
		return new String(Files.readAllBytes(STATE.resolve("sms/+86" + phone)), "UTF-8").trim();
	}

	private static String wrong(String code) {
		// Adds one modulo 10000 and pads to four digits, so the result always differs from a
		// four-digit code: "0420" gives "0421" and "9999" gives "0000".
		return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
	}

	/** Makes the server count this phone's codes as old on its next request. */
	private static void expire(String phone) throws Exception {
		// Files.write does not create missing parent directories, so the expire directory is made
		// first.
		Files.createDirectories(STATE.resolve("expire"));
		Files.write(STATE.resolve("expire/+86" + phone), new byte[0]);
	}

	private static void enterCode(Activity a, String boxes, String code) {
		for (int i = 0; i < 4; i++) {
			// Box i+1 gets the i-th digit, so for REG_BOXES the first id name is
			// settingphoneverification_center2_rl1_tv; an unknown name resolves to 0 and the
			// lookup yields null.
			type(a, a.getResources().getIdentifier(boxes + (i + 1) + "_tv", "id", a.getPackageName()), code.substring(i, i + 1));
		}
		// Submitting only after all four boxes are filled; each call overwrites whatever the boxes
		// held before, including the digit left by paste.
		click(a, OK);
	}

	/** Pasting three digits into an empty code box leaves one. */
	private static void paste(Activity a, String boxes) {
		int box = a.getResources().getIdentifier(boxes + "1_tv", "id", a.getPackageName());
		type(a, box, "123");
		assertEquals("3", ((EditText) a.findViewById(box)).getText().toString());
	}

	private static String post(String path, String form) throws Exception {
		// The form must already be URL-encoded, which is why callers write the leading + of a
		// phone as %2B.
		return CloudSyncTest.postTo("http://api.app.example/account/" + path, form);
	}

	/** A phone registered on the server, its code expired so another may be sent at once. */
	static String registered() throws Exception {
		// The order matters: the send-code reply gives the codeId that register needs, together
		// with the code read from the SMS file.
		String phone = phone();
		String codeId = new JSONObject(post("phone_send_code", "type=register&phone=%2B86" + phone)).getString("codeId");
		post("register", "phone=%2B86" + phone + "&password=" + PASSWORD + "&codeId=" + codeId + "&code=" + sms(phone));
		// Run after registering, so a test can send a fresh code to this phone without waiting.
		expire(phone);
		return phone;
	}

	/**
	 * Returns the register screen without checking the outcome, so each caller asserts a toast or
	 * the next screen itself.
	 */
	private static RegistActivity regist(LoginActivity login, String phone, String password) {
		click(login, R.id.settinglogin_regist);
		RegistActivity regist = next(login, RegistActivity.class);
		type(regist, R.id.settingregist_center_l1_et, phone);
		type(regist, R.id.settingregist_center_l2_et, password);
		click(regist, R.id.settingregist_center_l3_tv);
		return regist;
	}

	@Test
	public void registerStoresUserLogsInAndSyncs() throws Exception {
		// A record stamped one minute ago is stored before registering, so the sync that follows
		// login has data to upload.
		DataBaseUtil db = new DataBaseUtil(RuntimeEnvironment.getApplication());
		Fm_Table_Pojo fm = new Fm_Table_Pojo();
		fm.setFm_key(System.currentTimeMillis() - 60000);
		fm.setFm_value("fm");
		db.addFm(fm);
		String phone = phone();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		RegistActivity regist = regist(login, phone, PASSWORD);
		PhoneVerificationActivity verify = next(regist, PhoneVerificationActivity.class);
		// A second submit right after a code was sent must be refused with the toast about the
		// one-minute wait.
		click(regist, R.id.settingregist_center_l3_tv);
		assertEquals("验证码已发至您手机，请一分钟内无法重复发送", toast());

		// The code is read before the wrong entry because the resend below overwrites this file.
		String code = sms(phone);
		paste(verify, REG_BOXES);
		enterCode(verify, REG_BOXES, wrong(code));
		assertEquals("验证码输入错误，请重新输入", toast());
		// After aging the codes, even the correct code is rejected as expired, and the resend
		// button must issue a new one.
		expire(phone);
		enterCode(verify, REG_BOXES, code);
		assertEquals("验证码已过期，请重新获取", toast());
		click(verify, R.id.settingphoneverification_center_rl_rl_tv);
		assertEquals("验证码已重新发至您的手机", toast());

		// Re-read because the resend wrote a new code for this phone.
		enterCode(verify, REG_BOXES, sms(phone));
		// A successful registration closes the verification, register and login screens together.
		assertTrue(verify.isFinishing() && regist.isFinishing() && login.isFinishing());
		UserInfo user = db.findLoginUserInfo();
		assertEquals("+86" + phone, user.getCnickname());
		Path synced = STATE.resolve("sync/" + user.getIadding_id() + "/fetalMovement");
		// Record keys are in milliseconds and the synced file holds seconds, so the key is divided
		// by 1000: 1700000000123 becomes "1700000000".
		assertTrue(Files.readAllLines(synced).contains(String.valueOf(fm.getFm_key() / 1000)));
	}

	@Test
	public void registerRefusesWrongPhoneShortPasswordAndRegisteredPhone() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Ten digits, one short of a valid number, so the phone check fails before the password is
		// looked at.
		RegistActivity regist = regist(login, "1541234567", PASSWORD);
		assertEquals("请输入正确手机号码", toast());
		type(regist, R.id.settingregist_center_l1_et, phone());
		type(regist, R.id.settingregist_center_l2_et, "12345");
		click(regist, R.id.settingregist_center_l3_tv);
		assertEquals("输入密码的长度应为6-15位，请重新输入", toast());
		// A phone that already exists on the server, entered with a valid password, so only the
		// already-registered check can fail.
		type(regist, R.id.settingregist_center_l1_et, registered());
		type(regist, R.id.settingregist_center_l2_et, PASSWORD);
		click(regist, R.id.settingregist_center_l3_tv);
		assertEquals("该手机已经注册过，请直接登录", toast());
	}

	@Test
	public void forgotPasswordSetsOneThatLogsIn() throws Exception {
		String phone = registered();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.settinglogin_center_l4_rl);
		LoginForgetPasswordActivity forget = next(login, LoginForgetPasswordActivity.class);
		// A fresh random phone that was never registered is refused on the forgot-password screen.
		type(forget, R.id.settingforgetpassword_center_l1_et, phone());
		click(forget, OK);
		assertEquals("请输入正确的手机号码", toast());
		type(forget, R.id.settingforgetpassword_center_l1_et, phone);
		click(forget, OK);

		LoginSettingNewPassword verify = next(forget, LoginSettingNewPassword.class);
		paste(verify, NEW_BOXES);
		// The current network info is saved so it can be put back; with no active network the
		// resend request fails at once.
		ConnectivityManager cm = (ConnectivityManager) verify.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		click(verify, R.id.settingnewpassword_center_rl_rl_tv);
		assertEquals("重新发送验证码失败", toast());
		// Restored before entering codes, or the checks below could not reach the server.
		shadowOf(cm).setActiveNetworkInfo(network);
		enterCode(verify, NEW_BOXES, wrong(sms(phone)));
		assertEquals("验证码填写错误，请重新填写", toast());
		enterCode(verify, NEW_BOXES, sms(phone));

		// Only the correct code leads on to the screen that sets the new password.
		SetNewPasswordActivity set = next(verify, SetNewPasswordActivity.class);
		type(set, R.id.setnewpassword_tv, "12345");
		click(set, R.id.setnewpassword_bottom_rl);
		assertEquals("新密码的长度应为6-15位，请重新输入", toast());
		type(set, R.id.setnewpassword_tv, "newpass99");
		click(set, R.id.setnewpassword_bottom_rl);
		// Saving a valid new password closes all three forgot-password screens, leaving login open
		// for the check below.
		assertTrue(set.isFinishing() && verify.isFinishing() && forget.isFinishing());

		type(login, R.id.settinglogin_center_l1_et, phone);
		type(login, R.id.settinglogin_center_l2_et, "newpass99");
		// Login finishing shows the server accepted the new password.
		click(login, R.id.settinglogin_center_l3_rl);
		assertTrue(login.isFinishing());
	}
}
