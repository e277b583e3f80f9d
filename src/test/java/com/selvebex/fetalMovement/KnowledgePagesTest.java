/*
 * Opens the knowledge screen twice. The first open shows the bundled asset index while the page is
 * downloaded to files/howto, and the later open loads that downloaded copy. A linked page follows
 * the same pattern: the first click downloads it and the second shows the local file. The helpers
 * last and waitForPage come from ToolPagesTest.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Knowledge pages (FetalMovement_kl_Activity); needs the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgePagesTest {

	/** Pages are downloaded under files/howto/, where a later open finds them. */
	@Test
	public void downloadedIndexPageIsShownOnLaterOpen() throws Exception {
		// The phone-state permission is granted before the activity is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "howto/howto_index.html");
		FetalMovement_kl_Activity first = Robolectric.setupActivity(FetalMovement_kl_Activity.class);
		assertEquals("file:///android_asset/howto/index.html", ToolPagesTest.last(first, R.id.webView_kl));
		ToolPagesTest.waitForPage(page, "howto/index.html");

		FetalMovement_kl_Activity later = Robolectric.setupActivity(FetalMovement_kl_Activity.class);
		// The second activity loads the file path rather than the asset, so the copy saved by the
		// first open is what gets shown.
		assertEquals("file://" + page, ToolPagesTest.last(later, R.id.webView_kl));

		// a linked page is downloaded the same way and shown from there on the next visit
		WebView web = (WebView) later.findViewById(R.id.webView_kl);
		File count = new File(page.getParentFile(), "howto_count.html");
		String link = "http://api.babycare.example/fetalMovement/howto/count";
		// Calling the WebViewClient directly acts as the user following the link inside the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		ToolPagesTest.waitForPage(count, "howto/count.html");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		assertEquals("file://" + count, ToolPagesTest.last(later, R.id.webView_kl));
	}

}
