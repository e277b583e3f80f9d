/*
 * Exercises syncing of movement records and the due date between the local database and an HTTP
 * sync service. setUp registers and logs in a fresh account before each test and stores it as the
 * logged-in user. The static helpers are shared with other test classes in the package. read and
 * write go to files under STATE, where the service keeps its state, which lets tests check what
 * the server received and pick up the SMS code. sendFromOtherDevice plays a second device through
 * send_begin, send_handle and send_commit, tied together by the sendId the first call returns.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.DatePicker;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.Fm_Table_Pojo;
import com.selvebex.fetalMovement.database.UserInfo;
import com.selvebex.fetalMovement.service.BackGroundService;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.SyncUtils;
import com.selvebex.fetalMovement.utils.TimeTransfer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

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

/** Cloud sync of movements and due date (SyncUtils) with the stand-in server; helpers shared by UpdateCheckTest and ConfigAndPushTest. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	/**
	 * Directory, relative to the working directory, where the HTTP service keeps the files tests
	 * inspect; every path given to read and write is appended to it.
	 */
	static final String STATE = "target/stub-server/";
	private Application app;
	private DataBaseUtil dbu;
	private String token;
	private int uid;

	/** Inline AsyncTasks, phone permission and device id, as every test of these files needs. */
	static Application setUpApp(String deviceId) {
		// Running AsyncTasks inline makes their background work complete synchronously on the
		// calling thread, so results can be checked without waiting on a pool.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The id set here is what the server later records as cid for this device;
		// ConfigAndPushTest checks it in the push registration file.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		return app;
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 20 ms between checks, so about
	 * ten seconds at most; a condition still false after that fails through the final assertTrue.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	static String read(String file) throws Exception {
		File f = new File(STATE + file);
		// A missing file reads as an empty string, which lets a test assert that nothing was sent
		// for a kind.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	static void write(String file, String text) throws Exception {
		Files.write(new File(STATE + file).toPath(), text.getBytes("UTF-8"));
	}

	/** The next started activity of that class, skipping others; null when none. */
	static Intent started(Class<?> activity) {
		// Idling first lets startActivity calls still queued on the main looper be recorded before
		// the queue is drained.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		// Each non-matching intent is consumed from the queue, so a later call cannot see
		// activities skipped here.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(activity.getName())) {
				return i;
			}
		}
		return null;
	}

	private static String post(String path, String form) throws Exception {
		return postTo("http://api.sync-host.example/" + path, form);
	}

	static String postTo(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes next() return the whole response body as one token; an empty body
		// would throw NoSuchElementException.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Before
	public void setUp() throws Exception {
		app = setUpApp("860000000000001");
		dbu = new DataBaseUtil(app);
		// a new phone account, logged in and stored as QQLoginActivity stores it
		String phone = "%2B86138" + (10000000 + new Random().nextInt(90000000)), form = "&password=secret12&phone=" + phone;
		post("account/register_verify", form);
		String codeId = new JSONObject(post("account/phone_send_code", "type=register" + form)).getString("codeId");
		// substring(5) drops the five-character encoded prefix %2B86, so the file read is
		// sms/+86138… under the plain number the service wrote the verification code for.
		post("account/register", "codeId=" + codeId + "&code=" + read("sms/+86" + phone.substring(5)).trim() + form);
		token = new JSONObject(post("oauth2/token", "grant_type=password&client_id=fm&client_secret=fm&password=secret12&username="
				+ phone)).getString("access_token");
		JSONObject account = new JSONObject(post("account/get_basic_account", "oauth_token=" + token));
		uid = Integer.parseInt(account.getString("uid"));
		UserInfo user = new UserInfo();
		user.setIadding_id(uid);
		user.setCnickname(account.getString("nickname"));
		user.setCadding_token(token);
		user.setIslogin(1);
		dbu.updateAllUserStatus();
		dbu.addUserInfochr(user);
	}

	private void addFm(long millis) {
		Fm_Table_Pojo fm = new Fm_Table_Pojo();
		fm.setFm_key(millis);
		fm.setFm_value("fm");
		dbu.addFm(fm);
	}

	/** Another device of the same account sends records of that kind and commits them. */
	private void sendFromOtherDevice(String kind, String records) throws Exception {
		// The cid here differs from the app's device id, so the records arrive as coming from
		// another device of the same account.
		String auth = "cid=other-device&oauth_token=" + token, sync = "sync/" + kind + "/";
		String sendId = new JSONObject(post(sync + "send_begin", auth)).getString("sendId");
		post(sync + "send_handle", auth + "&sendId=" + sendId + "&records=" + URLEncoder.encode(records, "UTF-8"));
		post(sync + "send_commit", auth + "&sendId=" + sendId + "&currentRemoteSynctime=0&startTime=0&endTime=0");
	}

	@Test
	public void backGroundServiceSyncsMovementsAndDueDateBothWays() throws Exception {
		// Times are in seconds: the local movement is two hours old and the remote one three
		// hours, so the remote one is older. For example, now 999996400 gives mine 999989200 and
		// theirs 999985600.
		final long now = System.currentTimeMillis() / 1000, mine = now - 7200, theirs = now - 10800;
		addFm(mine * 1000);
		dbu.addDueDate("2030-12-01");
		// hour is theirs cut down to the start of its hour; for example, theirs 999985600 has a
		// remainder of 0 modulo 3600, while 999989200 would give 999986400.
		sendFromOtherDevice("fetalMovement", "[{\"hour\":" + (theirs - theirs % 3600) + ",\"data\":\"" + theirs + "\"}]");
		sendFromOtherDevice("pregnantInfo", "[{\"expected_date\":" + TimeTransfer.stringToLong("2031-03-09", "yyyy-MM-dd") / 1000
				+ ",\"mode\":1}]");
		// The last auto-sync time is set to zero and the last update check to now before the
		// service is created; the test then waits only for the sync's effect on the due date.
		UiConfig.setLastAutoCloudSyncTime(0);
		UiConfig.setLastCheckUpdateTime(System.currentTimeMillis());
		Robolectric.buildService(BackGroundService.class).create();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "2031-03-09".equals(dbu.findDueDate());
			}
		});
		// The server file lists both timestamps, the older remote one first, each on its own line,
		// which shows the app uploaded its own record along with the merged one.
		assertTrue(read("sync/" + uid + "/fetalMovement").contains(theirs + "\n" + mine + "\n"));
		assertEquals(2, dbu.findDatas().size());
		// Exactly two local rows means neither record was duplicated; the second row holds the
		// remote record, converted from seconds to milliseconds.
		assertEquals(theirs * 1000, dbu.findDatas().get(1).getFm_key());
		// the next run's startTime is the server's synctime kept, not a column index
		assertTrue(dbu.findLoginUserInfo().getLbasedue_sync_time() >= now);
	}

	@Test
	public void changedDueDateReachesTheServer() throws Exception {
		dbu.addDueDate("2030-12-01");
		SettingDuedateActivity d = Robolectric.buildActivity(SettingDuedateActivity.class,
				new Intent(app, SettingDuedateActivity.class).putExtra("duedate", "2030-12-01")).setup().get();
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 100);
		((DatePicker) d.findViewById(R.id.setting_duedate_datepicker)).updateDate(later.get(Calendar.YEAR),
				later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		d.findViewById(R.id.settinglogin_center_l1_ib).performClick();
		// The expected_date the server must receive is the saved due date in epoch seconds, and
		// the stored record must begin with it.
		final String sent = "\"expected_date\":" + TimeTransfer.stringToLong(dbu.findDueDate(), "yyyy-MM-dd") / 1000 + ",";
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return read("sync/" + uid + "/pregnantInfo").startsWith("{" + sent);
			}
		});
	}

	@Test
	public void refusedMovementsShowToastWithoutCrash() throws Exception {
		// A movement two days in the future; with it the sync is refused, and the test checks the
		// error toast and that no movement file was written.
		addFm(System.currentTimeMillis() + 2 * 86400000L);
		// syncPregnancy runs on its own thread with a join of up to 10 s, after which the main
		// looper is idled so that a toast posted from that thread is shown.
		Thread sync = new Thread(new Runnable() {
			public void run() {
				new SyncUtils(app).syncPregnancy();
			}
		});
		sync.start();
		sync.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("同步时出错了", ShadowToast.getTextOfLatestToast());
		assertEquals("", read("sync/" + uid + "/fetalMovement"));
	}
}
