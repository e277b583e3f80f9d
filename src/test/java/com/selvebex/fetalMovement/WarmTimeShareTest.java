package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.ExtraInfo;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Warm time articles (WarmTimeActivity) and sharing to WeChat (ShareActivity); needs the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WarmTimeShareTest {
	private static final String CONTENT = "http://www.babycare.example/fm/content?from=fm";
	private static final String PAGE = "http://www.babycare.example/fm/content?from=share";
	/**
	 * The test appends the image file name to this link. The url value is left unencoded, so the
	 * share tests also check that it comes back whole.
	 */
	private static final String LINK = "adding://share/wx?title=" + Uri.encode("温馨时刻") + "&description="
			+ Uri.encode("和宝宝说说话") + "&url=" + PAGE + "&image=http://www.babycare.example/static/img/";

	@Before
	public void setUp() {
		// Runs AsyncTask work inline on the calling thread, so background work started by a click
		// has finished before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// The request is held in a static field that outlives a test, so it is cleared before each
		// one.
		WXAPIFactory.lastSentReq = null;
	}

	private static WebView web(WarmTimeActivity a) {
		return (WebView) a.findViewById(R.id.webViewwarmtime);
	}

	@Test
	public void contentUrlUpdatesPushTimeAndBackLeaves() {
		DataBaseUtil dbu = new DataBaseUtil(RuntimeEnvironment.getApplication());
		ExtraInfo push = new ExtraInfo();
		push.setExtra_key(1);
		dbu.addExtraInfo(push);
		// Taken in whole seconds before the activity starts, so it is a lower bound for a push
		// time recorded while the activity opens.
		long before = System.currentTimeMillis() / 1000;
		WarmTimeActivity a = Robolectric.setupActivity(WarmTimeActivity.class);
		// Runs work posted to the main thread before the database is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dbu.getPushTime() >= before);
		assertEquals(CONTENT, shadowOf(web(a)).getLastLoadedUrl());
		a.findViewById(R.id.warmtime_top_ib).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void pushedUrlBackGoesToContentAndErrorPageLeaves() {
		String pushed = "http://www.babycare.example/fm/content?from=push";
		WarmTimeActivity a = Robolectric.buildActivity(WarmTimeActivity.class,
				new Intent().putExtra("url", pushed)).setup().get();
		WebView web = web(a);
		assertEquals(pushed, shadowOf(web).getLastLoadedUrl());
		// With a pushed URL shown, back loads the default content page instead of closing the
		// screen.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertEquals(CONTENT, shadowOf(web).getLastLoadedUrl());

		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the error swaps in the bundled 404 page.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "", PAGE);
		assertEquals("file:///android_asset/404.html", shadowOf(web).getLastLoadedUrl());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void shareLinkOpensShareActivityAndBothButtonsSendToWeChat() {
		WarmTimeActivity a = Robolectric.setupActivity(WarmTimeActivity.class);
		WebView web = web(a);
		// A plain http link returns true and is still loaded into this same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE));
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK + "share.png");
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());

		ShareActivity s = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// Each row pairs a button id with the WeChat scene its click must send to.
		int[][] buttons = { { R.id.share_center_rl_ib1, SendMessageToWX.Req.WXSceneSession },
				{ R.id.share_center_rl_ib2, SendMessageToWX.Req.WXSceneTimeline } };
		for (int[] b : buttons) {
			// Cleared on each pass, so a click that sends nothing cannot pass on the previous
			// button's request.
			WXAPIFactory.lastSentReq = null;
			s.findViewById(b[0]).performClick();
			SendMessageToWX.Req req = WXAPIFactory.lastSentReq;
			assertEquals(b[1], req.scene);
			assertEquals("温馨时刻", req.message.title);
			assertEquals("和宝宝说说话", req.message.description);
			assertEquals(PAGE, req.message.mediaObject.webpageUrl);
			// Non-empty thumbnail bytes show that the image named in the link was fetched and
			// encoded.
			assertTrue(req.message.thumbData.length > 0);
		}
	}

	@Test
	public void encodedTextBeforeTheTitleKeepsTheTitle() {
		// Adds a from parameter, holding the same encoded text as the title, in front of title;
		// the title must still be read out decoded and whole.
		String link = LINK.replace("wx?", "wx?from=" + Uri.encode("温馨时刻") + "&");
		ShareActivity s = Robolectric.buildActivity(ShareActivity.class,
				new Intent().putExtra("url", link + "share.png")).setup().get();
		for (int button : new int[] { R.id.share_center_rl_ib1, R.id.share_center_rl_ib2 }) {
			WXAPIFactory.lastSentReq = null;
			s.findViewById(button).performClick();
			assertEquals("温馨时刻", WXAPIFactory.lastSentReq.message.title);
		}
	}

	@Test
	public void shareWithImageNotServedSendsNothing() {
		ShareActivity s = Robolectric.buildActivity(ShareActivity.class,
				new Intent().putExtra("url", LINK + "none.png")).setup().get();
		s.findViewById(R.id.share_center_rl_ib2).performClick();
		// When the image cannot be fetched, the button sends no request at all.
		assertNull(WXAPIFactory.lastSentReq);
	}

}
