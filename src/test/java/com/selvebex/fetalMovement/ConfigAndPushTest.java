/*
 * Covers MainActivity's start-up contacts with the server: push-token registration, the delayed
 * fetch of remote config into UiConfig, handling of a push payload passed as an intent extra, and
 * the new-content badge on the warm-time button. The config the server serves is written to
 * conf.properties under CloudSyncTest.STATE before the activity starts, and tearDown deletes it so
 * one test's config does not reach the next.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.selvebex.fetalMovement.settings.UiConfig;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Remote config (MainActivity.getConf), push registration and click, new-content badge; needs the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAndPushTest {
	private Application app;

	@Before
	public void setUp() {
		app = CloudSyncTest.setUpApp("860000000000003");
	}

	@After
	public void tearDown() {
		new File(CloudSyncTest.STATE + "conf.properties").delete();
	}

	/**
	 * The push payload is handed over as the custom-content extra, as a clicked notification would
	 * deliver it; null means a plain launch.
	 */
	private ActivityController<MainActivity> start(String pushContent) {
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, pushContent)).setup();
	}

	@Test
	public void pushTokenRegisteredAndConfFetchedTenSecondsAfterStart() throws Exception {
		// The random suffix makes the title differ between runs, so a match can only come from
		// this run's file.
		String title = "邀请好友" + new Random().nextInt(100000);
		CloudSyncTest.write("conf.properties", "ttl=7200\ninvite_title=" + title + "\n");
		// Zeroing the last fetch time lets the later wait detect the fetch by the value becoming
		// non-zero.
		UiConfig.setmLastgetConfTime(0);
		MainActivity a = start(null).get();
		assertTrue(CloudSyncTest.read("push/" + XGPushConfig.getToken(a)).contains("cid=860000000000003\n"));

		// Advancing the main looper clock by ten seconds runs the delayed config fetch without
		// waiting ten seconds in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		CloudSyncTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UiConfig.getmLastgetConfTime() != 0;
			}
		});
		assertEquals(title, UiConfig.getmInviteinfotitle());
		assertEquals(7200, UiConfig.getmTtlTime());
		// Invite text and server version are not in the written file, yet they hold these values
		// after the fetch.
		assertEquals("和准妈妈们一起记录宝宝的每一次胎动", UiConfig.getmInviteinfotext());
		assertEquals("1.0", UiConfig.getmServerVerson());
	}

	@Test
	public void clickedPushOpensWarmTimeAtItsUrl() {
		ActivityController<MainActivity> main = start("{\"type\":\"protocol\",\"protocol\":\"adding://warmtime?url=http://www.babycare.example/fm/content?id=7\"}");
		assertEquals("http://www.babycare.example/fm/content?id=7",
				CloudSyncTest.started(WarmTimeActivity.class).getStringExtra("url"));
		// Pausing and resuming must not reopen the page for the same payload, and a payload of
		// type message opens nothing.
		main.pause().resume();
		assertNull(CloudSyncTest.started(WarmTimeActivity.class));
		start("{\"type\":\"message\"}");
		assertNull(CloudSyncTest.started(WarmTimeActivity.class));
	}

	@Test
	public void warmTimeBadgeShowsNewContentUntilWarmTimeOpened() throws Exception {
		// Content update time one minute in the past, which makes the button show the new-content
		// drawable.
		CloudSyncTest.write("conf.properties", "content_update_time=" + (System.currentTimeMillis() / 1000 - 60) + "\n");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ImageButton warm = (ImageButton) main.get().findViewById(R.id.main_top_rl_center_ib2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.warm_time_new_btn, shadowOf(warm.getDrawable()).getCreatedFromResId());

		warm.performClick();
		// WarmTimeActivity is built from the intent the click produced; once MainActivity resumes,
		// the button is back to the plain drawable.
		Robolectric.buildActivity(WarmTimeActivity.class, CloudSyncTest.started(WarmTimeActivity.class)).setup();
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.warmtime_btn, shadowOf(warm.getDrawable()).getCreatedFromResId());
	}
}
