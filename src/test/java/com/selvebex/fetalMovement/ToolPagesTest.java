package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.utils.FinalContext;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Tools page (WebviewFragment, MainActivity's second page) and tool detail page; needs the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ToolPagesTest {
	private static final String NOTES = "http://api.babycare.example/fetalMovement/tool/notes";
	private File files;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		files = RuntimeEnvironment.getApplication().getFilesDir();
	}

	/** Waits (up to ~10 s) until file f holds the stand-in server's page stubs/server/data/<page>. */
	static void waitForPage(File f, String page) throws Exception {
		byte[] served = Files.readAllBytes(Paths.get("stubs/server/data", page));
		for (int i = 0; i < 500 && !(f.exists() && Arrays.equals(served, Files.readAllBytes(f.toPath()))); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertArrayEquals(served, Files.readAllBytes(f.toPath()));
	}

	static String last(Activity a, int id) {
		return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
	}

	private static void click(Activity a, int id, String url) {
		WebView web = (WebView) a.findViewById(id);
		// the page is loaded by the handler itself, so the WebView must not load the link too
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	@Test
	public void toolsPageDownloadedThenLoadedFromFilesAndLinksOpen() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("file:///android_asset/app-tool.html", last(a, R.id.main_bottom_webview));
		waitForPage(new File(files, "app-tool.html"), "tool/index.html");
		while (shadowOf(a).getNextStartedActivity() != null) {
		}

		click(a, R.id.main_bottom_webview, NOTES);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(FetalMovementDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(NOTES, detail.getStringExtra("url"));
		assertEquals("file://" + files + "/app-tool.html", last(a, R.id.main_bottom_webview));

		click(a, R.id.main_bottom_webview, "http://www.download-site.example/pa/download");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.download-site.example/pa/download", view.getDataString());
	}

	@Test
	public void toolsPageWithWrongMd5IsNotKept() throws Exception {
		Path md5 = Paths.get("target/stub-server/tool/index.md5");
		Files.createDirectories(md5.getParent());
		Files.write(md5, "0".getBytes());
		MainActivity a;
		try {
			a = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitForPage(new File(files, "app-tool_new.html"), "tool/index.html");
		} finally {
			Files.delete(md5);
		}
		assertFalse(new File(files, "app-tool.html").exists());
		// a page the server lacks is not fetched, and the download just ends
		MyHTTPHelper.downloadFile(files.getPath(), FinalContext.TOOLURL + "none", "none", a);
		assertFalse(new File(files, "none_new.html").exists());
		click(a, R.id.main_bottom_webview, NOTES);
		assertEquals("file:///android_asset/app-tool.html", last(a, R.id.main_bottom_webview));
	}

	@Test
	public void detailPageDownloadedAndBridgeAnswersCallbacks() throws Exception {
		DataBaseUtil dbu = new DataBaseUtil(RuntimeEnvironment.getApplication());
		dbu.addDueDate("2030-05-06");
		FetalMovementDetailActivity d = Robolectric.buildActivity(FetalMovementDetailActivity.class,
				new Intent().putExtra("url", NOTES)).setup().get();
		int web = R.id.maindetail_bottom_webview;
		assertEquals("file:///android_asset/notes.html", last(d, web));
		waitForPage(new File(files, "notes.html"), "tool/notes.html");

		FetalMovementDetailActivity.JsObject js = (FetalMovementDetailActivity.JsObject) shadowOf(
				(WebView) d.findViewById(web)).getJavascriptInterface("selvebex");
		js.put("{\"key\":\"note\",\"value\":\"踢了'三下\"}", "saved");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:saved('success')", last(d, web));
		assertEquals("踢了'三下", dbu.findRecordByKey("note"));

		js.get("note", "showNote");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:showNote('踢了\\u0027三下')", last(d, web));
		js.getduedate("showDue");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:showDue('2030-05-06')", last(d, web));
		js.delete("note");
		js.get("note", "showNote");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:showNote('')", last(d, web));
		assertEquals("", dbu.findRecordByKey("note"));
		click(d, web, NOTES + "?from=tool");
		assertEquals("file://" + files + "/notes.html?from=tool", last(d, web));
		click(d, web, NOTES);
		assertEquals("file://" + files + "/notes.html", last(d, web));
		// a bad put leaves the database usable
		js.put("不是JSON", "saved");
		js.put("{\"key\":\"weight\",\"value\":\"63kg\"}", "saved");
		js.get("weight", "showWeight");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:showWeight('63kg')", last(d, web));
		// two gets in a row are each answered with their own key and callback
		js.get("note", "showNote");
		js.get("weight", "showWeight");
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("javascript:showNote('')", last(d, web));
	}

	@Test
	public void withoutNetworkPagesAreNotDownloadedAndBundledPagesLoad() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		FetalMovementDetailActivity d = Robolectric.buildActivity(FetalMovementDetailActivity.class,
				new Intent().putExtra("url", NOTES)).setup().get();
		click(d, R.id.maindetail_bottom_webview, NOTES + "?from=tool");
		Thread.sleep(1000);
		assertFalse(new File(files, "notes_new.html").exists());
		assertEquals("file:///android_asset/notes.html?from=tool", last(d, R.id.maindetail_bottom_webview));
		d.getAssets().open("notes.html").close();

		// the first visit of a knowledge page loads the page the app ships
		FetalMovement_kl_Activity kl = Robolectric.setupActivity(FetalMovement_kl_Activity.class);
		click(kl, R.id.webView_kl, "http://api.babycare.example/fetalMovement/howto/count");
		assertEquals("file:///android_asset/howto/count.html", last(kl, R.id.webView_kl));
		kl.getAssets().open("howto/count.html").close();
	}

}
