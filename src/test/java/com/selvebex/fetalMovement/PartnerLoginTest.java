/*
 * Drives the two partner log-ins through their web views. Each login or bind activity is fed the
 * OAuth callback URL carrying an access token in its fragment, as the WebView would pass it on
 * redirect. The tests then check the logged-in user stored in the database, the bind flags and the
 * toasts. click, next and toast come from RegisterAndPasswordTest by static import.
 */
package com.selvebex.fetalMovement;

import static com.selvebex.fetalMovement.RegisterAndPasswordTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** QQ and Baidu log-in and binding through their OAuth redirects; needs the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PartnerLoginTest {
	private final DataBaseUtil db = new DataBaseUtil(RuntimeEnvironment.getApplication());

	/**
	 * The nanoTime suffix makes tokens differ between calls, even between two calls in the same
	 * test.
	 */
	private static String token() {
		return "T" + System.nanoTime();
	}

	/** The OAuth page's redirect to the callback, as the WebView would pass it on. */
	private static <T extends Activity> T redirect(T a, int webView, String token) {
		WebView web = (WebView) a.findViewById(webView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://www.service.example/oauth2/callback#access_token=" + token + "&expires_in=7776000");
		// Idling runs work posted by the client before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent, int webView, String token) {
		return redirect(Robolectric.buildActivity(c, intent).setup().get(), webView, token);
	}

	@Test
	public void qqAndBaiduLogInStoreUserWithBind() {
		// Inline AsyncTasks make the login request finish within redirect, so the database can be
		// read right after it.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		String qq = token();
		click(login, R.id.loginmainqq);
		redirect(next(login, QQLoginActivity.class), R.id.qqwebView, qq);
		UserInfo user = db.findLoginUserInfo();
		assertTrue(user.getCnickname().startsWith("QQ用户"));
		assertEquals(qq, user.getCqq_token());
		assertEquals(1, user.getIsqq_bind());
		// logging in again keeps the new session token
		click(login, R.id.loginmainqq);
		redirect(next(login, QQLoginActivity.class), R.id.qqwebView, qq);
		assertNotEquals(user.getCadding_token(), db.findLoginUserInfo().getCadding_token());

		String baidu = token();
		click(login, R.id.loginmainbaidu);
		BaiduLoginActivity b = redirect(next(login, BaiduLoginActivity.class), R.id.baiduwebView, baidu);
		// After the Baidu login both the partner activity and LoginActivity finish.
		assertTrue(b.isFinishing() && login.isFinishing());
		user = db.findLoginUserInfo();
		assertTrue(user.getCnickname().startsWith("百度用户"));
		assertEquals(baidu, user.getCbaidu_token());
		assertEquals(1, user.getIsbaidu_bind());
	}

	@Test
	public void bindingAddsPartnersAndRefusesBoundOnes() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		String qq = token();
		String baidu = token();
		open(QQLoginActivity.class, null, R.id.qqwebView, qq);
		UserInfo user = db.findLoginUserInfo();
		// addingToken and addingID name the logged-in account to bind to. The first bind gets a
		// copy of this intent, and the second bind reuses the original.
		Intent adding = new Intent().putExtra("addingToken", user.getCadding_token())
				.putExtra("addingID", user.getIadding_id());
		assertTrue(open(BaiduBindActivity.class, new Intent(adding), R.id.baiduwebView, baidu).isFinishing());
		assertEquals(baidu, db.findLoginUserInfo().getCbaidu_token());
		assertEquals(1, db.findLoginUserInfo().getIsbaidu_bind());
		// Binding the same Baidu token a second time finishes with a toast refusing the already
		// bound account.
		assertTrue(open(BaiduBindActivity.class, adding, R.id.baiduwebView, baidu).isFinishing());
		assertEquals("您的百度账号已绑定过，请使用账号直接登录", toast());

		// Binding the QQ identity used to log in is refused, while a fresh QQ token is bound and
		// replaces the stored one.
		assertTrue(open(QQBindActivity.class, null, R.id.qqwebView, qq).isFinishing());
		assertEquals("您的QQ账号已绑定过，请使用账号直接登录", toast());
		String qq2 = token();
		assertTrue(open(QQBindActivity.class, null, R.id.qqwebView, qq2).isFinishing());
		assertEquals(qq2, db.findLoginUserInfo().getCqq_token());
	}

	/** The toast is made in doInBackground, here on the task's own thread. */
	@Test
	public void qqLogInErrorReplyShowsToast() throws Exception {
		// This test sets no inline executor, and the empty token gets an error reply. The loop
		// waits up to 500 rounds of 20 ms for the toast.
		QQLoginActivity qq = open(QQLoginActivity.class, null, R.id.qqwebView, "");
		for (int i = 0; i < 500 && toast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("使用QQ登录失败", toast());
		assertFalse(qq.isFinishing());
		// The activity stays open and the stored user id stays 0, so the failed login stored no
		// user.
		assertEquals(0, db.findLoginUserInfo().getIadding_id());
	}
}
